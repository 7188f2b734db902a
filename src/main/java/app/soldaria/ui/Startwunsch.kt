package app.soldaria.ui

import app.soldaria.data.TourType

/** Welche Tour-Art vor dem Start gewählt wurde. */
internal data class Startwunsch(val tourType: TourType?)
