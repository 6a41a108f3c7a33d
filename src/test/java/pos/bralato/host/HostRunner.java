/*
 * Replaces Robolectric's class handler with a wrapper that forwards every call unchanged except
 * the shadow lookup for the static, no-argument Looper.loop(). For that method it returns a handle
 * that calls the sandbox's Host.takesOverLoop() on each loop() call and runs Host.loopNested()
 * when it answers true, Robolectric's own loop otherwise. Host must keep both as public static
 * methods with exactly those signatures, or the lookup fails with an IllegalStateException.
 */
package pos.bralato.host;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.ClassHandler;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.internal.bytecode.ShadowMap;
import org.robolectric.pluginapi.MethodHandleDecorator;

/**
 * Robolectric's runner for the host (AppHost): it gives Looper.loop() its device behaviour on the
 * main thread. Robolectric's own loop() parks the main looper for good when a message throws; on a
 * device the exception leaves that loop() call to its caller (DialogFunctions.askQuestion leaves
 * its nested loop that way). While the host runs, a Looper.loop() called on the main thread runs
 * Host.loopNested() instead: host steps (messages, commands, screen reports) until a message
 * throws. Any other loop() call keeps Robolectric's behaviour.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected ClassHandler createClassHandler(ShadowMap shadowMap, Sandbox sandbox, List<MethodHandleDecorator> decorators) {
        // The sandbox's own handler is built first and then wrapped, so every shadow still comes
        // from it.
        return new NestedLoopClassHandler(super.createClassHandler(shadowMap, sandbox, decorators));
    }

    private static class NestedLoopClassHandler implements ClassHandler {
        private final ClassHandler delegate;

        NestedLoopClassHandler(ClassHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void classInitializing(Class<?> clazz) {
            delegate.classInitializing(clazz);
        }

        @Override
        public MethodHandle getShadowCreator(Class<?> theClass) {
            return delegate.getShadowCreator(theClass);
        }

        @Override
        public MethodHandle findShadowMethodHandle(Class<?> theClass, String name, MethodType type, boolean isStatic, boolean isNative)
                throws IllegalAccessException {
            MethodHandle handle = delegate.findShadowMethodHandle(theClass, name, type, isStatic, isNative);
            // Any other method, an instance call, a missing shadow or a loop of another signature
            // gets the delegate's handle as it is.
            if (!isStatic || !name.equals("loop") || !theClass.getName().equals("android.os.Looper")
                    || handle == null || !handle.type().equals(MethodType.methodType(void.class))) {
                return handle;
            }
            try {
                // The host class as the sandbox loaded it (the one AppHost runs).
                Class<?> host = Class.forName(Host.class.getName(), true, theClass.getClassLoader());
                // publicLookup only finds public members, so takesOverLoop and loopNested must be
                // public in Host.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                MethodHandle takesOver = lookup.findStatic(host, "takesOverLoop", MethodType.methodType(boolean.class));
                MethodHandle loopNested = lookup.findStatic(host, "loopNested", MethodType.methodType(void.class));
                // The test runs on every loop() call, not once here, so the choice follows whether
                // the host takes over at that moment.
                return MethodHandles.guardWithTest(takesOver, loopNested, handle);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // A missing Host class or method stops the run here instead of leaving loop() with
                // Robolectric's behaviour.
                throw new IllegalStateException("host: cannot take over Looper.loop()", e);
            }
        }

        @Override
        public Object intercept(String signature, Object instance, Object[] params, Class<?> theClass) throws Throwable {
            return delegate.intercept(signature, instance, params, theClass);
        }

        @Override
        public <T extends Throwable> T stripStackTrace(T throwable) {
            return delegate.stripStackTrace(throwable);
        }
    }
}
