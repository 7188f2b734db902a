/*
 * Turns each emitted stored aspect string, possibly null, into a PhotoAspect and sets it as the
 * produced state's value.
 */
package app.soldaria.camera

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

internal class PhotoAspectCollector(
    private val scope: ProduceStateScope<PhotoAspect>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        scope.value = PhotoAspect.fromStored(value)
    }
}
