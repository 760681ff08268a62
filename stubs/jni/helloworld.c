/* Stand-in for the game's native engine (libhelloworld, Cocos2d-x): every native method does nothing and prints nothing. */
#include <jni.h>

/* com.lt.game.sgcards.GameEngine */
JNIEXPORT void JNICALL Java_com_lt_game_sgcards_GameEngine_nativeDelLoginWait(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_lt_game_sgcards_GameEngine_nativeAddLoginWait(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL Java_com_lt_game_sgcards_GameEngine_nativeGetPlayerInfo(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_lt_game_sgcards_GameEngine_nativeSet360Adult(JNIEnv *env, jclass cls, jint adult)
{
}

JNIEXPORT void JNICALL Java_com_lt_game_sgcards_GameEngine_nativeCocosCloseGame(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_lt_game_sgcards_GameEngine_nativeFileCallBack(JNIEnv *env, jclass cls, jstring name)
{
}

/* com.lt.game.platform.GamePlatform */
JNIEXPORT void JNICALL Java_com_lt_game_platform_GamePlatform_nativeAddFirend(JNIEnv *env, jclass cls, jobjectArray friendinfo)
{
}

JNIEXPORT void JNICALL Java_com_lt_game_platform_GamePlatform_nativePlatformEnterGame(JNIEnv *env, jclass cls, jstring loginJson)
{
}

JNIEXPORT void JNICALL Java_com_lt_game_platform_GamePlatform_nativeInitPlatformVIPInfo(JNIEnv *env, jclass cls, jint vipType, jint vipLevel)
{
}

JNIEXPORT void JNICALL Java_com_lt_game_platform_GamePlatform_nativeExitGame(JNIEnv *env, jclass cls)
{
}

/* com.lt.game.soundrecorder.SGHBSoundRec */
JNIEXPORT void JNICALL Java_com_lt_game_soundrecorder_SGHBSoundRec_soundRecCallBack(JNIEnv *env, jclass cls, jstring key, jint order, jlong additionl)
{
}
