/*
 * Tour lifecycle: recording, then draft, then the upload states.
 */
package app.soldaria.data

enum class TourStatus { RECORDING, DRAFT, UPLOADING, UPLOADED, FAILED }
