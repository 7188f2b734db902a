/*
 * Decides where the map camera goes while recording, from a chosen mode and a hand flag that
 * pauses automatic moves. Calling panned sets the flag. Calling choose or newLook clears it.
 * Calling zoomed either keeps a clamped follow zoom or, in overview, sets the flag. Calling move
 * turns this state plus the position, track and visible bounds into a CameraMove.
 */
package app.soldaria.recording

class MapFollow(
    chosen: MapMode = MapMode.FOLLOW,
    followZoom: Double = DEFAULT_FOLLOW_ZOOM,
    hand: Boolean = false,
) {
    var chosen: MapMode = chosen
        private set

    /**
     * Clamped into 3..19 here just as in zoomed, so a bad stored value can't escape.
     */
    var followZoom: Double = followZoom.coerceIn(MIN_FOLLOW_ZOOM, MAX_FOLLOW_ZOOM)
        private set

    var hand: Boolean = hand
        private set

    /**
     * Null while the user has taken over, which makes move return Stay.
     */
    val active: MapMode?
        get() = if (hand) null else chosen

    fun choose(mode: MapMode) {
        chosen = mode
        hand = false
    }

    fun panned() {
        hand = true
    }

    fun zoomed(zoom: Double) {
        when (active) {
            MapMode.FOLLOW -> followZoom = zoom.coerceIn(MIN_FOLLOW_ZOOM, MAX_FOLLOW_ZOOM)
            MapMode.OVERVIEW -> hand = true
            null -> Unit
        }
    }

    fun newLook() {
        hand = false
    }

    fun move(position: TrackPoint?, track: List<TrackPoint>, visible: GeoBounds?, fresh: Boolean): CameraMove {
        val mode = active ?: return CameraMove.Stay
        // Prefers the live position and falls back to the last track point.
        val anchor = position ?: track.lastOrNull() ?: return CameraMove.Stay
        if (mode == MapMode.FOLLOW) return CameraMove.Center(anchor, followZoom)
        // The anchor is added so a position not yet in the track is still framed.
        val all = GeoBounds.of(track + anchor) ?: return CameraMove.Stay
        // A track whose diagonal is under 300 m is centered at follow zoom rather than fitted.
        if (all.diagonalM() < MIN_OVERVIEW_EXTENT_M) return CameraMove.Center(anchor, followZoom)
        if (fresh || visible == null) return CameraMove.Fit(all)
        // The anchor is still inside the inset view, so the camera stays put.
        if (visible.inset(EDGE_FRACTION).contains(anchor)) return CameraMove.Stay
        // Grows the view to cover both the track and the current view, plus a margin.
        return CameraMove.Fit(all.union(visible).expand(GROW_MARGIN))
    }

    companion object {
        const val DEFAULT_FOLLOW_ZOOM: Double = 14.0
        const val MIN_FOLLOW_ZOOM: Double = 3.0
        const val MAX_FOLLOW_ZOOM: Double = 19.0
        const val EDGE_FRACTION: Double = 0.06
        const val GROW_MARGIN: Double = 0.25
        const val MIN_OVERVIEW_EXTENT_M: Double = 300.0
    }
}
