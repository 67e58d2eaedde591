package egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL entry points and null handles.
 */
public interface EglApi extends javax.microedition.khronos.egl.EGL {
    /**
     * A null value for use with EGL.
     */
    public static final Object nullValue = null;
    /**
     * EGL constant: no display.
     */
    public static final EGLDisplay defaultDisplay = new EGLDisplayImpl(0);
    /**
     * EGL constant: no context.
     */
    public static final EGLContext defaultContext = new EGLContextImpl(0);
    /**
     * EGL constant: no surface.
     */
    public static final EGLSurface defaultSurface = new EGLSurfaceImpl(0);

    /**
     * Return an EGL display connection.
     */
    public abstract EGLDisplay eglGetDisplay(Object nativeDisplay);

    /**
     * Initialize EGL.
     */
    public abstract boolean eglInitialize(EGLDisplay display, int[] version);

    /**
     * Terminate EGL.
     */
    public abstract boolean eglTerminate(EGLDisplay display);

    /**
     * Return a string describing the EGL implementation.
     */
    public abstract String eglQueryString(EGLDisplay display, int name);

    /**
     * Return the available frame buffer configurations.
     */
    public abstract boolean eglGetConfigs(EGLDisplay display,
                                          EGLConfig[] configs, int configSize, int[] numConfig);

    /**
     * This method returns configurations that match the specified attributes.
     */
    public abstract boolean eglChooseConfig(EGLDisplay display,
                                            int[] attribList, EGLConfig[] configs, int configSize,
                                            int[] numConfig);

    /**
     * Return EGL configuration attributes.
     */
    public abstract boolean eglGetConfigAttrib(EGLDisplay display,
                                               EGLConfig config, int attribute, int[] value);

    /**
     * Create an on-screen EGL window surface.
     */
    public abstract EGLSurface eglCreateWindowSurface(EGLDisplay display,
                                                      EGLConfig config, Object nativeWindow, int[] attribList);

    /**
     * Create an off-screen EGL pixel buffer surface.
     */
    public abstract EGLSurface eglCreatePbufferSurface(EGLDisplay display,
                                                       EGLConfig config, int[] attribList);

    /**
     * Creates an off-screen EGL pixel map surface.
     */
    public abstract EGLSurface eglCreatePixmapSurface(EGLDisplay display,
                                                      EGLConfig config, Object nativePixmap, int[] attribList);

    /**
     * Destroy an EGL surface.
     */
    public abstract boolean eglDestroySurface(EGLDisplay display,
                                              EGLSurface surface);

    /**
     * Return EGL surface attributes.
     */
    public abstract boolean eglQuerySurface(EGLDisplay display,
                                            EGLSurface surface, int attribute, int[] value);

    /**
     * Release per-thread EGL state.
     */
    public abstract boolean eglReleaseThread();

    /**
     * Wait for native rendering to complete.
     */
    public abstract boolean eglWaitNative(int engine, Object bindTarget);

    /**
     * Return EGL rendering context attributes.
     */
    public abstract boolean eglQueryContext(EGLDisplay display,
                                            EGLContext context, int attribute, int[] value);

    /**
     * Create a new EGL rendering context.
     */
    public abstract EGLContext eglCreateContext(EGLDisplay display,
                                                EGLConfig config, EGLContext share_context, int[] attrib_list);

    /**
     * Destroy an EGL rendering context.
     */
    public abstract boolean eglDestroyContext(EGLDisplay display,
                                              EGLContext ctx);

    /**
     * Attach an EGL rendering context to EGL surfaces.
     */
    public abstract boolean eglMakeCurrent(EGLDisplay display,
                                           EGLSurface draw, EGLSurface read, EGLContext ctx);

    /**
     * Return the current EGL rendering context.
     */
    public abstract EGLContext eglGetCurrentContext();

    /**
     * Return the current EGL surface.
     */
    public abstract EGLSurface eglGetCurrentSurface(int readdraw);

    /**
     * Return the current EGL display connection.
     */
    public abstract EGLDisplay eglGetCurrentDisplay();

    /**
     * Post EGL surface color buffer to a native window.
     */
    public abstract boolean eglSwapBuffers(EGLDisplay display,
                                           EGLSurface surface);

    /**
     * Copy EGL surface color buffer to a native pixel map.
     */
    public abstract boolean eglCopyBuffers(EGLDisplay display,
                                           EGLSurface surface, Object nativePixmap);

    /**
     * Return error information.
     * Returns the last error that has occurred using the EGL API on this thread.
     */
    public abstract int eglGetError();

    /**
     * Waits for GL execution to complete.
     */
    public abstract boolean eglWaitGL();
}
