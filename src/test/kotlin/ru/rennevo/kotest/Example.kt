/*
 * Runs one Allure test case by hand through Slf4jAllureLifecycle: two steps and a text attachment,
 * then stops and writes the result.
 */
package ru.rennevo.kotest

import io.qameta.allure.Allure
import io.qameta.allure.model.TestResult

fun main() {
    Allure.setLifecycle(Slf4jAllureLifecycle())
    val lifecycle = Allure.getLifecycle()
    lifecycle.scheduleTestCase(TestResult().setUuid("example"))
    lifecycle.startTestCase("example")
    Allure.step("open the page")
    Allure.step("check the title")
    Allure.addAttachment("page", "text/plain", "Home", "txt")
    lifecycle.stopTestCase("example")
    lifecycle.writeTestCase("example")
}
