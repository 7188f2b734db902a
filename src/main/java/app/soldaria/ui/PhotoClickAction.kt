/*
 * Builds a no-argument click callback that passes the medium's id to toPhoto.
 */
package app.soldaria.ui

import app.soldaria.data.MediumEntity

internal fun photoClickAction(
    toPhoto: (String) -> Unit,
    medium: MediumEntity,
): () -> Unit = { toPhoto(medium.id) }
