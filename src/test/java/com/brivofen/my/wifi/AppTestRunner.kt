/*
 * Turns on Robolectric's content-provider install for every test by calling
 * setInstallContentProviders reflectively on the sandbox's test environment before the usual
 * setup.
 */
package com.brivofen.my.wifi

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric, with the manifest's content providers installed before Application.onCreate as
 * Android does (androidx.startup's provider runs TbaStartUp first). Robolectric has the switch
 * but no setting for it.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // This must run before super.beforeTest, which sets up the application. getMethod throws
        // NoSuchMethodException if the environment has no method with this name and parameter
        // type.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
