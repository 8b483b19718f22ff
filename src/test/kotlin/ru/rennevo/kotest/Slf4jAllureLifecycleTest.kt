/*
 * Checks that Slf4jAllureLifecycle logs steps and attachments through SLF4J and still records them
 * for Allure. Tests capture its log events with a Logback list appender, drive Allure's static API
 * against a started test case, then compare the logged messages with the stored results.
 */
package ru.rennevo.kotest

import ch.qos.logback.classic.*
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import io.qameta.allure.Allure
import io.qameta.allure.model.*
import org.slf4j.LoggerFactory
import java.io.*
import kotlin.test.*

class Slf4jAllureLifecycleTest {
    private val logger = LoggerFactory.getLogger(Slf4jAllureLifecycle::class.java) as Logger
    private val appender = ListAppender<ILoggingEvent>().apply { start(); logger.addAppender(this) }
    // Installs the lifecycle globally and starts a test case so Allure.addAttachment and startStep
    // have a current case to work on.
    private val lifecycle = Slf4jAllureLifecycle().apply {
        Allure.setLifecycle(this)
        scheduleTestCase(TestResult().setUuid("test"))
        startTestCase("test")
    }

    private fun attach(level: Level, stream: InputStream?): String {
        logger.level = level
        Allure.addAttachment("body", "text/plain", stream, "txt")
        var source = ""
        // Reads the source file name of the attachment just added, which is the last one on the
        // test case.
        lifecycle.updateTestCase { source = it.attachments.last().source }
        return File("target/allure-results", source).readText()
    }

    @Test
    fun logsStepAndStartsIt() {
        Allure.getLifecycle().startStep("step", StepResult().setName("login")
            .setParameters(listOf(Parameter().setName("user").setValue("bob")))
            .setAttachments(listOf(Attachment().setName("page").setSource("page.html"))))
        // Expects a single event, with name = value pairs for parameters and attachments and null
        // for the unset description.
        assertEquals("[ALLURE STEP] login - PASSED \ndescription : null\nparameters  : user = bob\n" +
                "attachments : page = page.html", appender.list.single().formattedMessage)
        assertEquals("step", lifecycle.currentTestCaseOrStep.get())
    }

    @Test
    fun logsAttachmentAtDebugAndStoresSameBytes() {
        assertEquals("hello", attach(Level.DEBUG, "hello".byteInputStream()))
        assertEquals("[ALLURE ATTACHMENT] body text/plain [txt]\nhello", appender.list.single().formattedMessage)
    }

    @Test
    fun passesStreamUnloggedWithDebugOffAndStoresPlaceholders() {
        assertEquals("raw", attach(Level.INFO, "raw".byteInputStream()))
        assertTrue(appender.list.isEmpty())
        assertEquals("empty", attach(Level.DEBUG, null))
        // Read failures are expected to store the exception message, or the exception class name
        // when the message is null.
        for (message in listOf("read failed", null)) assertEquals(message ?: "java.io.IOException",
            attach(Level.DEBUG, object : InputStream() { override fun read(): Int = throw IOException(message) }))
    }
}
