/*
 * Stand-in for the platform's EGL context handle, which EGL10 makes for EGL_NO_CONTEXT when it
 * loads: the platform's handle also makes the context's GL, native code that cannot load here.
 * It keeps the handle alone. See the EGLContext stand-in (javax.microedition.khronos.egl).
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;

public class EGLContextImpl extends EGLContext {

    final long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }
}
