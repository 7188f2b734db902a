/*
 * Turns a medium list and key function into an index-to-key lambda.
 */
package app.soldaria.ui

import app.soldaria.data.MediumEntity

internal fun itemKeyProvider(
    items: List<MediumEntity>,
    key: (MediumEntity) -> String,
) = { index: Int -> key(items[index]) }
