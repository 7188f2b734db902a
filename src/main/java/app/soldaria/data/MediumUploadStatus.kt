/*
 * Upload state per medium, kept apart from the tour's TourStatus.
 */
package app.soldaria.data

enum class MediumUploadStatus { LOCAL, UPLOADED }
