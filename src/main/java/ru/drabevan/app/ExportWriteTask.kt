/*
 * Writes the text into the WriteExport action's URI, truncating it ("wt"), and raises an error
 * when no stream opens.
 */
package ru.drabevan.app

internal class ExportWriteTask(
    private val viewModel: LumiViewModel,
    private val action: Action,
    private val data: String
) {
    fun run() {
        viewModel.context.contentResolver.openOutputStream((action as Action.WriteExport).uri!!, "wt")?.bufferedWriter()?.use { writer ->
            writer.write(data)
        } ?: error("Не удалось открыть файл")
    }
}
