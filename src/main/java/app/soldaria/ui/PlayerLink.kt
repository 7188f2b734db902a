/*
 * Three plain enum constants, Stay, External and Drop, without data.
 */
package app.soldaria.ui

enum class PlayerLink { Stay, External, Drop }
