/*
 * Stand-in for the native library that Titanium generates for the module: its bootstrap
 * registers the module with the Kroll runtime under its id.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_quanetia_quiztrainer_module_QuiznativeBootstrap_nativeBootstrap(JNIEnv *env, jobject self)
{
	jclass runtime = (*env)->FindClass(env, "org/appcelerator/kroll/KrollRuntime");
	if (runtime == NULL) {
		return;
	}
	jmethodID registerModule = (*env)->GetStaticMethodID(env, runtime, "registerModule",
			"(Ljava/lang/String;Ljava/lang/String;)V");
	if (registerModule == NULL) {
		return;
	}
	(*env)->CallStaticVoidMethod(env, runtime, registerModule,
			(*env)->NewStringUTF(env, "com.quanetia.quiztrainer.module"),
			(*env)->NewStringUTF(env, "com.quanetia.quiztrainer.module.QuiznativeModule"));
}
