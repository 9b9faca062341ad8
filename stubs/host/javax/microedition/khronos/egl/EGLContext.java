/*
 * Stand-in for the device's EGL entry point (the platform's EGLContext, whose EGL is native code
 * that Robolectric neither loads nor shadows; a javax class is loaded outside Robolectric's
 * sandbox, so this copy, first on the test class path, takes its place). getEGL() is the host's
 * GPU: one display whose configurations report the largest pbuffer widths in PBUFFER_WIDTHS. It
 * answers the EGL10 calls that find the largest texture: eglGetDisplay, eglInitialize,
 * eglGetConfigs, eglGetConfigAttrib and eglTerminate.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

public abstract class EGLContext {

    private static final int[] PBUFFER_WIDTHS = {1024, 2048};
    private static final EGLDisplay DISPLAY = new EGLDisplay() {
    };
    private static final List<EGLConfig> CONFIGS = Arrays.asList(new EGLConfig() {
    }, new EGLConfig() {
    });
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, EGLContext::call);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    private static Object call(Object egl, Method method, Object[] args) {
        switch (method.getName()) {
        case "eglGetDisplay":
            return DISPLAY;
        case "eglInitialize":
            int[] version = (int[]) args[1];
            version[0] = 1;
            version[1] = 0;
            return args[0] == DISPLAY;
        case "eglGetConfigs":
            EGLConfig[] list = (EGLConfig[]) args[1];
            int count = list == null ? CONFIGS.size() : Math.min((Integer) args[2], CONFIGS.size());
            for (int i = 0; list != null && i < count; i++) {
                list[i] = CONFIGS.get(i);
            }
            ((int[]) args[3])[0] = count;
            return args[0] == DISPLAY;
        case "eglGetConfigAttrib":
            int config = CONFIGS.indexOf(args[1]);
            if (config < 0 || (Integer) args[2] != EGL10.EGL_MAX_PBUFFER_WIDTH) {
                return false;
            }
            ((int[]) args[3])[0] = PBUFFER_WIDTHS[config];
            return true;
        case "eglTerminate":
            return args[0] == DISPLAY;
        default:
            throw new UnsupportedOperationException(method.getName());
        }
    }
}
