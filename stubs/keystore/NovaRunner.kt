package stubs

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric runner for the start and the tests: puts the AndroidKeyStore stand-in
 * ([FakeAndroidKeyStore]) in place inside the sandbox before NovaApp is created.
 */
class NovaRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val store = sandbox.bootstrappedClass<Any>(FakeAndroidKeyStore::class.java)
        store.getMethod("install").invoke(store.getField("INSTANCE").get(null))
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
