/*
 * Logs Allure reporting events through SLF4J while still passing them on to the base lifecycle.
 * Each started step is logged at info level, then recorded by the base class. With debug logging
 * enabled, an attachment stream is read fully into memory, logged as UTF-8 text, and handed on as
 * a new stream, because the original can be read only once.
 */
package ru.rennevo.kotest

import io.qameta.allure.AllureLifecycle
import io.qameta.allure.model.StepResult
import org.slf4j.LoggerFactory
import java.io.InputStream

class Slf4jAllureLifecycle : AllureLifecycle() {
    companion object {
        private val log = LoggerFactory.getLogger(Slf4jAllureLifecycle::class.java)
    }

    override fun startStep(parentUuid: String?, uuid: String?, result: StepResult?) {
        log.info("[ALLURE STEP] ${result.toLog()}")
        super.startStep(parentUuid, uuid, result)
    }

    override fun addAttachment(name: String?, type: String?, fileExtension: String?, stream: InputStream?) {
        // With debug off, the stream goes to the base class unread, so no copy is made.
        if (!log.isDebugEnabled) {
            super.addAttachment(name, type, fileExtension, stream)
            return
        }
        // `use` closes the original stream. A null stream yields the bytes of "empty", and a read
        // failure yields the error message as the attachment content.
        val byteArray = stream.use { inputStream ->
            runCatching {
                inputStream?.readAllBytes() ?: "empty".toByteArray()
            }.getOrElse { (it.localizedMessage ?: it.toString()).toByteArray() }
        }
        log.debug("[ALLURE ATTACHMENT] $name $type [$fileExtension]\n{}", String(byteArray, Charsets.UTF_8))
        super.addAttachment(name, type, fileExtension, byteArray.inputStream())
    }

    private fun StepResult?.toLog(): String {
        val stepResult = this
        return when {
            stepResult == null -> "empty"
            else -> {
                // A step with no status set yet is logged as PASSED.
                val status = stepResult.status ?: "PASSED"
                val lineSeparator = System.lineSeparator()
                val paramString = stepResult.parameters.joinToString(lineSeparator) { "${it.name} = ${it.value}" }
                val attachStrings = stepResult.attachments.joinToString(lineSeparator) { "${it.name} = ${it.source}" }
                "${stepResult.name} - $status " +
                        "\ndescription : ${stepResult.description}" +
                        "\nparameters  : $paramString" +
                        "\nattachments : $attachStrings"
            }
        }
    }
}
