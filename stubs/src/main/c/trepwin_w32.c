/*
 * Stand-in for trepwin_w32.dll: each native method that the program calls is forwarded to the
 * static method of the same name and parameters (less `this`) in the Java stand-ins w32.W32Gdi (DeviceContext),
 * w32.W32Print (WPrintImage) and w32.W32Sys (WSys, GetPath, PrinterName, GetRegistry, PDFControl),
 * which do the work. An exception thrown there reaches the Java caller.
 */
#include <jni.h>

enum { GDI, PRN, SYS };
static const char *const names[] = { "w32/W32Gdi", "w32/W32Print", "w32/W32Sys" };
static jclass cls[3];

static jmethodID find(JNIEnv *e, int k, const char *n, const char *s)
{
	if (!cls[k]) {
		jclass l = (*e)->FindClass(e, names[k]);
		if (!l) return NULL;
		cls[k] = (*e)->NewGlobalRef(e, l);
		(*e)->DeleteLocalRef(e, l);
	}
	return (*e)->GetStaticMethodID(e, cls[k], n, s);
}

#define CALL(T, R, K, N, S, ...) static jmethodID m; \
	if (!m && !(m = find(e, K, N, S))) return R; \
	return (*e)->CallStatic##T##Method(e, cls[K], m, ##__VA_ARGS__);
#define CALLV(K, N, S, ...) static jmethodID m; \
	if (m || (m = find(e, K, N, S))) (*e)->CallStaticVoidMethod(e, cls[K], m, ##__VA_ARGS__);
#define J(n) JNICALL Java_jp_co_valrozo_trepwin_##n
#define STR "Ljava/lang/String;"

/* wsys.WSys */
JNIEXPORT jint J(wsys_WSys_getDiskDriveType)(JNIEnv *e, jclass k, jstring p)
{ CALL(Int, 0, SYS, "getDiskDriveType", "(" STR ")I", p) }
JNIEXPORT jint J(wsys_WSys_winHelp0)(JNIEnv *e, jclass k, jstring parent, jstring path, jint cmd, jbyteArray data)
{ CALL(Int, 0, SYS, "winHelp0", "(" STR STR "I[B)I", parent, path, cmd, data) }

/* PDFControl, GetPath, PrinterName, GetRegistry */
JNIEXPORT jboolean J(PDFControl_CheckDlg)(JNIEnv *e, jobject self)
{ CALL(Boolean, JNI_FALSE, SYS, "CheckDlg", "()Z") }
JNIEXPORT jboolean J(PDFControl_InputPassword)(JNIEnv *e, jobject self, jstring pw)
{ CALL(Boolean, JNI_FALSE, SYS, "InputPassword", "(" STR ")Z", pw) }
JNIEXPORT jstring J(GetPath_getPath)(JNIEnv *e, jobject self, jstring name)
{ CALL(Object, NULL, SYS, "getPath", "(" STR ")" STR, name) }
JNIEXPORT jstring J(PrinterName_getDefaultPrintername)(JNIEnv *e, jobject self)
{ CALL(Object, NULL, SYS, "getDefaultPrintername", "()" STR) }
JNIEXPORT jint J(GetRegistry_GetRegValueData)(JNIEnv *e, jobject self, jlong hkey, jstring sub, jstring val, jint req)
{ CALL(Int, 0, SYS, "GetRegValueData", "(J" STR STR "I)I", hkey, sub, val, req) }
JNIEXPORT jbyteArray J(GetRegistry_GetRegValue)(JNIEnv *e, jobject self, jlong hkey, jstring sub, jstring val)
{ CALL(Object, NULL, SYS, "GetRegValue", "(J" STR STR ")[B", hkey, sub, val) }

/* dc.DeviceContext */
JNIEXPORT jint J(dc_DeviceContext_startDC)(JNIEnv *e, jobject self, jint w, jint h, jintArray hbmp)
{ CALL(Int, 0, GDI, "startDC", "(II[I)I", w, h, hbmp) }
JNIEXPORT void J(dc_DeviceContext_endDC)(JNIEnv *e, jobject self, jint hdc, jint old, jintArray hbmp, jintArray hs, jint n)
{ CALLV(GDI, "endDC", "(II[I[II)V", hdc, old, hbmp, hs, n) }
JNIEXPORT void J(dc_DeviceContext_resize)(JNIEnv *e, jobject self, jint hdc, jint w, jint h, jintArray hbmp)
{ CALLV(GDI, "resize", "(III[I)V", hdc, w, h, hbmp) }
JNIEXPORT void J(dc_DeviceContext_createFont)(JNIEnv *e, jobject self, jbyteArray name, jint style, jint size, jintArray hs, jint i, jboolean jp)
{ CALLV(GDI, "createFont", "([BII[IIZ)V", name, style, size, hs, i, jp) }
JNIEXPORT jint J(dc_DeviceContext_setFont)(JNIEnv *e, jobject self, jint hdc, jint f)
{ CALL(Int, 0, GDI, "setFont", "(II)I", hdc, f) }
JNIEXPORT void J(dc_DeviceContext_getTextSize)(JNIEnv *e, jobject self, jint hdc, jbyteArray t, jintArray size, jboolean cv)
{ CALLV(GDI, "getTextSize", "(I[B[IZ)V", hdc, t, size, cv) }
JNIEXPORT void J(dc_DeviceContext_textOut)(JNIEnv *e, jobject self, jint hdc, jint x, jint y, jbyteArray t, jboolean cv)
{ CALLV(GDI, "textOut", "(III[BZ)V", hdc, x, y, t, cv) }
JNIEXPORT void J(dc_DeviceContext_drawImage)(JNIEnv *e, jobject self, jint hdc, jint x, jint y, jbyteArray d, jint len, jint w, jint h)
{ CALLV(GDI, "drawImage", "(III[BIII)V", hdc, x, y, d, len, w, h) }
JNIEXPORT void J(dc_DeviceContext_drawLine)(JNIEnv *e, jobject self, jint hdc, jint x1, jint y1, jint x2, jint y2, jint pw)
{ CALLV(GDI, "drawLine", "(IIIIII)V", hdc, x1, y1, x2, y2, pw) }
JNIEXPORT void J(dc_DeviceContext_drawRect)(JNIEnv *e, jobject self, jint hdc, jint x1, jint y1, jint x2, jint y2, jint pw)
{ CALLV(GDI, "drawRect", "(IIIIII)V", hdc, x1, y1, x2, y2, pw) }
JNIEXPORT void J(dc_DeviceContext_drawOval)(JNIEnv *e, jobject self, jint hdc, jint x1, jint y1, jint x2, jint y2, jint pw)
{ CALLV(GDI, "drawOval", "(IIIIII)V", hdc, x1, y1, x2, y2, pw) }
JNIEXPORT void J(dc_DeviceContext_getBitImage)(JNIEnv *e, jobject self, jint hdc, jint hb, jint W, jint H, jintArray img, jint len, jint x, jint y, jint w, jint h)
{ CALLV(GDI, "getBitImage", "(IIII[IIIIII)V", hdc, hb, W, H, img, len, x, y, w, h) }
JNIEXPORT void J(dc_DeviceContext_getBitImageByte)(JNIEnv *e, jobject self, jint hdc, jint hb, jint W, jint H, jbyteArray img, jint len, jint x, jint y, jint w, jint h)
{ CALLV(GDI, "getBitImageByte", "(IIII[BIIIII)V", hdc, hb, W, H, img, len, x, y, w, h) }
JNIEXPORT void J(dc_DeviceContext_clearRect)(JNIEnv *e, jobject self, jint hdc, jint x, jint y, jint w, jint h)
{ CALLV(GDI, "clearRect", "(IIIII)V", hdc, x, y, w, h) }
JNIEXPORT void J(dc_DeviceContext_addFontResource)(JNIEnv *e, jclass k, jbyteArray f, jboolean dll)
{ CALLV(GDI, "addFontResource", "([BZ)V", f, dll) }
JNIEXPORT void J(dc_DeviceContext_removeFontResource)(JNIEnv *e, jclass k, jbyteArray f, jboolean dll)
{ CALLV(GDI, "removeFontResource", "([BZ)V", f, dll) }

/* print.WPrintImage */
JNIEXPORT jboolean J(print_WPrintImage_printDlg0)(JNIEnv *e, jclass k, jbyteArray pd, jstring title)
{ CALL(Boolean, JNI_FALSE, PRN, "printDlg0", "([B" STR ")Z", pd, title) }
JNIEXPORT jboolean J(print_WPrintImage_deleteDC0)(JNIEnv *e, jclass k, jint dc)
{ CALL(Boolean, JNI_FALSE, PRN, "deleteDC0", "(I)Z", dc) }
JNIEXPORT jint J(print_WPrintImage_getDevCaps0)(JNIEnv *e, jclass k, jint dc, jint index)
{ CALL(Int, 0, PRN, "getDevCaps0", "(II)I", dc, index) }
JNIEXPORT jint J(print_WPrintImage_startDoc0)(JNIEnv *e, jclass k, jint dc, jstring name, jstring file)
{ CALL(Int, 0, PRN, "startDoc0", "(I" STR STR ")I", dc, name, file) }
JNIEXPORT jint J(print_WPrintImage_endDoc0)(JNIEnv *e, jclass k, jint dc)
{ CALL(Int, 0, PRN, "endDoc0", "(I)I", dc) }
JNIEXPORT jint J(print_WPrintImage_startPage0)(JNIEnv *e, jclass k, jint dc)
{ CALL(Int, 0, PRN, "startPage0", "(I)I", dc) }
JNIEXPORT jint J(print_WPrintImage_endPage0)(JNIEnv *e, jclass k, jint dc)
{ CALL(Int, 0, PRN, "endPage0", "(I)I", dc) }
JNIEXPORT jint J(print_WPrintImage_drawImage0)(JNIEnv *e, jclass k, jint dc, jbyteArray img, jint x, jint y, jint w, jint h, jboolean rot)
{ CALL(Int, 0, PRN, "drawImage0", "(I[BIIIIZ)I", dc, img, x, y, w, h, rot) }
JNIEXPORT jint J(print_WPrintImage_drawScaledImage0)(JNIEnv *e, jclass k, jint dc, jbyteArray img, jint x, jint y, jint w, jint h, jint sw, jint sh, jboolean rot)
{ CALL(Int, 0, PRN, "drawScaledImage0", "(I[BIIIIIIZ)I", dc, img, x, y, w, h, sw, sh, rot) }
