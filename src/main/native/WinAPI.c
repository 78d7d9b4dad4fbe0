/*
 * Native code of com.torrotix.winapi.WinApi: one function per native method, each calling the
 * Win32 function of its name. A failed call becomes a WindowsException with the Win32 error code
 * and its message.
 */
#include <windows.h>
#include <tlhelp32.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include "com_torrotix_winapi_WinApi.h"

#define HANDLE_SIGNATURE "Lcom/torrotix/winapi/Handle;"

static jclass windowsExceptionClass;
static jmethodID windowsExceptionInit;
static jfieldID handleValue, handleOpen, hkeyValue, hkeyOpen, hkeyErrorCode;
static jfieldID refIntValue, refLongValue, refStringValue, securityInheritHandle;
static jfieldID startupFlags, startupShowWindow, startupStdInput, startupStdOutput,
    startupStdError;
static jfieldID processInfoProcess, processInfoThread, processInfoProcessId,
    processInfoThreadId;

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_initIDs(JNIEnv *env, jclass cls)
{
    jclass c;
#define CLASS(name) if (!(c = (*env)->FindClass(env, "com/torrotix/winapi/" name))) return
#define FIELD(id, name, signature) \
    if (!(id = (*env)->GetFieldID(env, c, name, signature))) return

    CLASS("WindowsException");
    windowsExceptionClass = (*env)->NewGlobalRef(env, c);
    windowsExceptionInit = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
    if (!windowsExceptionClass || !windowsExceptionInit) {
        return;
    }
    CLASS("Handle");
    FIELD(handleValue, "value", "J");
    FIELD(handleOpen, "open", "Z");
    CLASS("HKey");
    FIELD(hkeyValue, "value", "J");
    FIELD(hkeyOpen, "open", "Z");
    FIELD(hkeyErrorCode, "errorCode", "I");
    CLASS("RefInt");
    FIELD(refIntValue, "value", "I");
    CLASS("RefLong");
    FIELD(refLongValue, "value", "J");
    CLASS("RefString");
    FIELD(refStringValue, "value", "Ljava/lang/String;");
    CLASS("SecurityAttributes");
    FIELD(securityInheritHandle, "inheritHandle", "Z");
    CLASS("StartupInfo");
    FIELD(startupFlags, "flags", "I");
    FIELD(startupShowWindow, "showWindow", "I");
    FIELD(startupStdInput, "stdInput", HANDLE_SIGNATURE);
    FIELD(startupStdOutput, "stdOutput", HANDLE_SIGNATURE);
    FIELD(startupStdError, "stdError", HANDLE_SIGNATURE);
    CLASS("ProcessInformation");
    FIELD(processInfoProcess, "process", HANDLE_SIGNATURE);
    FIELD(processInfoThread, "thread", HANDLE_SIGNATURE);
    FIELD(processInfoProcessId, "processId", "I");
    FIELD(processInfoThreadId, "threadId", "I");
}

/* Throws a WindowsException with the error code and the system's message for it. */
static void throwError(JNIEnv *env, DWORD error)
{
    WCHAR message[512];
    DWORD length = FormatMessageW(FORMAT_MESSAGE_FROM_SYSTEM | FORMAT_MESSAGE_IGNORE_INSERTS,
        NULL, error, 0, message, sizeof message / sizeof *message, NULL);
    jstring text;
    jobject exception;

    /* the system's messages end with a line break */
    while (length > 0 && (message[length - 1] == '\r' || message[length - 1] == '\n')) {
        length--;
    }
    text = (*env)->NewString(env, (const jchar *) message, length);
    if (text) {
        exception = (*env)->NewObject(env, windowsExceptionClass, windowsExceptionInit,
            (jint) error, text);
        if (exception) {
            (*env)->Throw(env, exception);
        }
    }
}

static void throwLastError(JNIEnv *env)
{
    throwError(env, GetLastError());
}

/* Java has NUL-terminated the strings that reach native code. */
static const jchar *getChars(JNIEnv *env, jstring string)
{
    return string ? (*env)->GetStringChars(env, string, NULL) : NULL;
}

static void releaseChars(JNIEnv *env, jstring string, const jchar *chars)
{
    if (chars) {
        (*env)->ReleaseStringChars(env, string, chars);
    }
}

/* A writable copy of string, followed by nuls NUL characters. */
static LPWSTR copyChars(JNIEnv *env, jstring string, jsize nuls)
{
    jsize length = (*env)->GetStringLength(env, string);
    LPWSTR copy = calloc(length + nuls, sizeof(WCHAR));

    if (copy) {
        (*env)->GetStringRegion(env, string, 0, length, (jchar *) copy);
    }
    return copy;
}

static HANDLE getHandle(JNIEnv *env, jobject handle)
{
    return handle ? (HANDLE)(INT_PTR)(*env)->GetLongField(env, handle, handleValue) : NULL;
}

static void setHandle(JNIEnv *env, jobject handle, HANDLE value)
{
    (*env)->SetLongField(env, handle, handleValue, (jlong)(INT_PTR) value);
    (*env)->SetBooleanField(env, handle, handleOpen, JNI_TRUE);
}

static HKEY getKey(JNIEnv *env, jobject hkey)
{
    return (HKEY)(INT_PTR)(*env)->GetLongField(env, hkey, hkeyValue);
}

/* The key is open when error is ERROR_SUCCESS; otherwise it keeps the error code. */
static void setKey(JNIEnv *env, jobject hkey, HKEY value, LONG error)
{
    (*env)->SetLongField(env, hkey, hkeyValue, (jlong)(INT_PTR) value);
    (*env)->SetIntField(env, hkey, hkeyErrorCode, error);
    (*env)->SetBooleanField(env, hkey, hkeyOpen, error == ERROR_SUCCESS);
}

static void setRefInt(JNIEnv *env, jobject ref, DWORD value)
{
    if (ref) {
        (*env)->SetIntField(env, ref, refIntValue, (jint) value);
    }
}

static LPSECURITY_ATTRIBUTES toSecurityAttributes(JNIEnv *env, jobject attributes,
    LPSECURITY_ATTRIBUTES result)
{
    if (!attributes) {
        return NULL;
    }
    result->nLength = sizeof *result;
    result->lpSecurityDescriptor = NULL;
    result->bInheritHandle = (*env)->GetBooleanField(env, attributes, securityInheritHandle);
    return result;
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_CreatePipe0(JNIEnv *env, jclass cls,
    jobject readPipe, jobject writePipe, jobject securityAttributes, jint size)
{
    SECURITY_ATTRIBUTES sa;
    HANDLE readHandle, writeHandle;

    if (!CreatePipe(&readHandle, &writeHandle,
            toSecurityAttributes(env, securityAttributes, &sa), size)) {
        throwLastError(env);
        return;
    }
    setHandle(env, readPipe, readHandle);
    setHandle(env, writePipe, writeHandle);
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_CreateProcess0(JNIEnv *env, jclass cls,
    jstring applicationName, jstring commandLine, jobject processAttributes,
    jobject threadAttributes, jboolean inheritHandles, jint creationFlags, jstring environment,
    jstring currentDirectory, jobject startupInfo, jobject processInformation)
{
    SECURITY_ATTRIBUTES processSa, threadSa;
    STARTUPINFOW si;
    PROCESS_INFORMATION pi;
    const jchar *application = getChars(env, applicationName);
    const jchar *directory = getChars(env, currentDirectory);
    /* CreateProcessW may change the command line, so it gets a copy */
    LPWSTR line = commandLine ? copyChars(env, commandLine, 1) : NULL;
    /* the environment block comes as given and ends with two NULs */
    LPWSTR block = environment ? copyChars(env, environment, 2) : NULL;
    BOOL ok;
    DWORD error;

    memset(&si, 0, sizeof si);
    si.cb = sizeof si;
    si.dwFlags = (*env)->GetIntField(env, startupInfo, startupFlags);
    si.wShowWindow = (WORD)(*env)->GetIntField(env, startupInfo, startupShowWindow);
    si.hStdInput = getHandle(env, (*env)->GetObjectField(env, startupInfo, startupStdInput));
    si.hStdOutput = getHandle(env, (*env)->GetObjectField(env, startupInfo, startupStdOutput));
    si.hStdError = getHandle(env, (*env)->GetObjectField(env, startupInfo, startupStdError));

    ok = CreateProcessW((LPCWSTR) application, line,
        toSecurityAttributes(env, processAttributes, &processSa),
        toSecurityAttributes(env, threadAttributes, &threadSa), inheritHandles,
        creationFlags | CREATE_UNICODE_ENVIRONMENT, block, (LPCWSTR) directory, &si, &pi);
    error = GetLastError();
    free(line);
    free(block);
    releaseChars(env, applicationName, application);
    releaseChars(env, currentDirectory, directory);
    if (!ok) {
        throwError(env, error);
        return;
    }
    setHandle(env, (*env)->GetObjectField(env, processInformation, processInfoProcess),
        pi.hProcess);
    setHandle(env, (*env)->GetObjectField(env, processInformation, processInfoThread),
        pi.hThread);
    (*env)->SetIntField(env, processInformation, processInfoProcessId, pi.dwProcessId);
    (*env)->SetIntField(env, processInformation, processInfoThreadId, pi.dwThreadId);
}

/* The handle stays not open on failure; the error code goes to lastError either way. */
JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_CreateFile0(JNIEnv *env, jclass cls,
    jstring fileName, jint desiredAccess, jint shareMode, jobject securityAttributes,
    jint creationDisposition, jint flagsAndAttributes, jobject templateFile, jobject result,
    jobject lastError)
{
    SECURITY_ATTRIBUTES sa;
    const jchar *name = getChars(env, fileName);
    HANDLE handle = CreateFileW((LPCWSTR) name, desiredAccess, shareMode,
        toSecurityAttributes(env, securityAttributes, &sa), creationDisposition,
        flagsAndAttributes, getHandle(env, templateFile));
    DWORD error = GetLastError();

    releaseChars(env, fileName, name);
    setRefInt(env, lastError, error);
    if (handle != INVALID_HANDLE_VALUE) {
        setHandle(env, result, handle);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_TerminateProcess0(JNIEnv *env,
    jclass cls, jobject process, jint exitCode)
{
    if (!TerminateProcess(getHandle(env, process), exitCode)) {
        throwLastError(env);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_ReadFile0(JNIEnv *env, jclass cls,
    jobject file, jbyteArray buffer, jint bufferOffset, jint numberOfBytesToRead,
    jobject numberOfBytesRead, jobject overlapped)
{
    DWORD count = 0, error;
    jbyte *data = malloc(numberOfBytesToRead > 0 ? numberOfBytesToRead : 1);
    BOOL ok;

    if (!data) {
        throwError(env, ERROR_NOT_ENOUGH_MEMORY);
        return;
    }
    ok = ReadFile(getHandle(env, file), data, numberOfBytesToRead, &count, NULL);
    error = GetLastError();
    if (ok) {
        (*env)->SetByteArrayRegion(env, buffer, bufferOffset, count, data);
    }
    free(data);
    setRefInt(env, numberOfBytesRead, count);
    if (!ok) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_WriteFile0(JNIEnv *env, jclass cls,
    jobject file, jbyteArray buffer, jint bufferOffset, jint numberOfBytesToWrite,
    jobject numberOfBytesWritten, jobject overlapped)
{
    DWORD count = 0, error;
    jbyte *data = malloc(numberOfBytesToWrite > 0 ? numberOfBytesToWrite : 1);
    BOOL ok;

    if (!data) {
        throwError(env, ERROR_NOT_ENOUGH_MEMORY);
        return;
    }
    (*env)->GetByteArrayRegion(env, buffer, bufferOffset, numberOfBytesToWrite, data);
    ok = WriteFile(getHandle(env, file), data, numberOfBytesToWrite, &count, NULL);
    error = GetLastError();
    free(data);
    setRefInt(env, numberOfBytesWritten, count);
    if (!ok) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_CloseHandle0(JNIEnv *env, jclass cls,
    jobject handle)
{
    BOOL ok = CloseHandle(getHandle(env, handle));
    DWORD error = GetLastError();

    (*env)->SetBooleanField(env, handle, handleOpen, JNI_FALSE);
    if (!ok) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_SetHandleInformation0(JNIEnv *env,
    jclass cls, jobject object, jint mask, jint flags)
{
    if (!SetHandleInformation(getHandle(env, object), mask, flags)) {
        throwLastError(env);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_GetExitCodeProcess0(JNIEnv *env,
    jclass cls, jobject process, jobject exitCode)
{
    DWORD code;

    if (!GetExitCodeProcess(getHandle(env, process), &code)) {
        throwLastError(env);
        return;
    }
    setRefInt(env, exitCode, code);
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_GetHandleInformation0(JNIEnv *env,
    jclass cls, jobject object, jobject flags)
{
    DWORD value;

    if (!GetHandleInformation(getHandle(env, object), &value)) {
        throwLastError(env);
        return;
    }
    setRefInt(env, flags, value);
}

/* The handle stays not open when the process has no such standard handle. */
JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_GetStdHandle0(JNIEnv *env, jclass cls,
    jint stdHandle, jobject handle)
{
    HANDLE value = GetStdHandle(stdHandle);

    if (value == INVALID_HANDLE_VALUE) {
        throwLastError(env);
    }
    else if (value) {
        setHandle(env, handle, value);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_DuplicateHandle0(JNIEnv *env,
    jclass cls, jobject sourceProcessHandle, jobject sourceHandle, jobject targetProcessHandle,
    jobject targetHandle, jint desiredAccess, jboolean inheritHandle, jint options)
{
    HANDLE target;

    if (!DuplicateHandle(getHandle(env, sourceProcessHandle), getHandle(env, sourceHandle),
            getHandle(env, targetProcessHandle), &target, desiredAccess, inheritHandle,
            options)) {
        throwLastError(env);
        return;
    }
    setHandle(env, targetHandle, target);
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_GetCurrentProcess0(JNIEnv *env,
    jclass cls, jobject handle)
{
    setHandle(env, handle, GetCurrentProcess());
}

JNIEXPORT jint JNICALL Java_com_torrotix_winapi_WinApi_WaitForSingleObject0(JNIEnv *env,
    jclass cls, jobject handle, jint milliseconds)
{
    DWORD result = WaitForSingleObject(getHandle(env, handle), milliseconds);

    if (result == WAIT_FAILED) {
        throwLastError(env);
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_SetEndOfFile0(JNIEnv *env, jclass cls,
    jobject file)
{
    if (!SetEndOfFile(getHandle(env, file))) {
        throwLastError(env);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_SetFilePointerEx0(JNIEnv *env,
    jclass cls, jobject file, jlong distanceToMove, jobject newFilePointer, jint moveMethod)
{
    LARGE_INTEGER distance, position;

    distance.QuadPart = distanceToMove;
    if (!SetFilePointerEx(getHandle(env, file), distance, &position, moveMethod)) {
        throwLastError(env);
        return;
    }
    if (newFilePointer) {
        (*env)->SetLongField(env, newFilePointer, refLongValue, position.QuadPart);
    }
}

/*
 * Terminates the process, after its descendants when tree is TRUE. The process is opened first,
 * so that no descendant of a process that cannot be opened, such as the idle process 0, is
 * touched.
 */
static BOOL killProcess(DWORD processId, BOOL tree)
{
    HANDLE process = OpenProcess(PROCESS_TERMINATE, FALSE, processId);
    HANDLE snapshot = INVALID_HANDLE_VALUE;
    PROCESSENTRY32W entry;
    BOOL ok, more;
    DWORD error;

    if (!process) {
        return FALSE;
    }
    if (tree && (snapshot = CreateToolhelp32Snapshot(TH32CS_SNAPPROCESS, 0))
            != INVALID_HANDLE_VALUE) {
        entry.dwSize = sizeof entry;
        for (more = Process32FirstW(snapshot, &entry); more;
                more = Process32NextW(snapshot, &entry)) {
            if (entry.th32ParentProcessID == processId && entry.th32ProcessID != processId) {
                /* a descendant that ends by itself meanwhile is no failure */
                killProcess(entry.th32ProcessID, TRUE);
            }
        }
        CloseHandle(snapshot);
    }
    ok = (!tree || snapshot != INVALID_HANDLE_VALUE) && TerminateProcess(process, 1);
    error = GetLastError();
    CloseHandle(process);
    SetLastError(error);
    return ok;
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_KillProcessEx0(JNIEnv *env, jclass cls,
    jint processId, jboolean tree)
{
    if (!killProcess(processId, tree)) {
        throwLastError(env);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_CreateHardLink0(JNIEnv *env,
    jclass cls, jstring fileName, jstring existingFileName)
{
    const jchar *name = getChars(env, fileName);
    const jchar *existing = getChars(env, existingFileName);
    BOOL ok = CreateHardLinkW((LPCWSTR) name, (LPCWSTR) existing, NULL);
    DWORD error = GetLastError();

    releaseChars(env, fileName, name);
    releaseChars(env, existingFileName, existing);
    if (!ok) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_CreateDirectory0(JNIEnv *env,
    jclass cls, jstring pathName, jobject securityAttributes)
{
    SECURITY_ATTRIBUTES sa;
    const jchar *path = getChars(env, pathName);
    BOOL ok = CreateDirectoryW((LPCWSTR) path,
        toSecurityAttributes(env, securityAttributes, &sa));
    DWORD error = GetLastError();

    releaseChars(env, pathName, path);
    if (!ok) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_CreateSymbolicLink0(JNIEnv *env,
    jclass cls, jstring symlinkFileName, jstring targetFileName, jint flags)
{
    const jchar *link = getChars(env, symlinkFileName);
    const jchar *target = getChars(env, targetFileName);
    BOOLEAN ok = CreateSymbolicLinkW((LPCWSTR) link, (LPCWSTR) target, flags);
    DWORD error = GetLastError();

    releaseChars(env, symlinkFileName, link);
    releaseChars(env, targetFileName, target);
    if (!ok) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_RegCloseKey0(JNIEnv *env, jclass cls,
    jobject hkey)
{
    LONG error = RegCloseKey(getKey(env, hkey));

    (*env)->SetBooleanField(env, hkey, hkeyOpen, JNI_FALSE);
    if (error != ERROR_SUCCESS) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_RegOpenKeyEx0(JNIEnv *env, jclass cls,
    jobject hkey, jstring subKey, jint samDesired, jobject result)
{
    HKEY key = NULL;
    const jchar *name = getChars(env, subKey);
    LONG error = RegOpenKeyExW(getKey(env, hkey), (LPCWSTR) name, 0, samDesired, &key);

    releaseChars(env, subKey, name);
    setKey(env, result, key, error);
}

/*
 * Without a buffer, puts the value's size in count. With one, returns JNI_TRUE when it was
 * filled, and JNI_FALSE with the size needed in count when it was too short.
 */
JNIEXPORT jboolean JNICALL Java_com_torrotix_winapi_WinApi_RegQueryValueEx0(JNIEnv *env,
    jclass cls, jobject hkey, jstring valueName, jobject type, jbyteArray buffer, jobject count)
{
    DWORD valueType = 0, size = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    BYTE *data = buffer ? malloc(size ? size : 1) : NULL;
    const jchar *name = getChars(env, valueName);
    LONG error = RegQueryValueExW(getKey(env, hkey), (LPCWSTR) name, NULL, &valueType, data,
        &size);

    releaseChars(env, valueName, name);
    if (error == ERROR_SUCCESS && data) {
        (*env)->SetByteArrayRegion(env, buffer, 0, size, (jbyte *) data);
    }
    free(data);
    if (error != ERROR_SUCCESS && error != ERROR_MORE_DATA) {
        throwError(env, error);
        return JNI_FALSE;
    }
    setRefInt(env, type, valueType);
    setRefInt(env, count, size);
    return error == ERROR_SUCCESS;
}

/* As RegQueryValueEx0, and past the last value it puts -1 in count. */
JNIEXPORT jboolean JNICALL Java_com_torrotix_winapi_WinApi_RegEnumValue0(JNIEnv *env,
    jclass cls, jobject hkey, jint index, jobject valueName, jobject type, jbyteArray buffer,
    jobject count)
{
    WCHAR name[16384];
    DWORD nameLength = sizeof name / sizeof *name, valueType = 0;
    DWORD size = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    BYTE *data = buffer ? malloc(size ? size : 1) : NULL;
    LONG error = RegEnumValueW(getKey(env, hkey), index, name, &nameLength, NULL, &valueType,
        data, &size);

    if (error == ERROR_SUCCESS && data) {
        (*env)->SetByteArrayRegion(env, buffer, 0, size, (jbyte *) data);
    }
    free(data);
    if (error == ERROR_NO_MORE_ITEMS) {
        setRefInt(env, count, -1);
        return JNI_FALSE;
    }
    if (error != ERROR_SUCCESS && error != ERROR_MORE_DATA) {
        throwError(env, error);
        return JNI_FALSE;
    }
    if (error == ERROR_SUCCESS) {
        (*env)->SetObjectField(env, valueName, refStringValue,
            (*env)->NewString(env, (const jchar *) name, nameLength));
    }
    setRefInt(env, type, valueType);
    setRefInt(env, count, size);
    return error == ERROR_SUCCESS;
}

/* Returns NULL past the last subkey. */
JNIEXPORT jstring JNICALL Java_com_torrotix_winapi_WinApi_RegEnumKeyEx0(JNIEnv *env,
    jclass cls, jobject hkey, jint index, jobject lastWriteTime)
{
    WCHAR name[256];
    DWORD nameLength = sizeof name / sizeof *name;
    FILETIME time;
    LONG error = RegEnumKeyExW(getKey(env, hkey), index, name, &nameLength, NULL, NULL, NULL,
        &time);

    if (error != ERROR_SUCCESS) {
        if (error != ERROR_NO_MORE_ITEMS) {
            throwError(env, error);
        }
        return NULL;
    }
    if (lastWriteTime) {
        (*env)->SetLongField(env, lastWriteTime, refLongValue,
            ((jlong) time.dwHighDateTime << 32) | time.dwLowDateTime);
    }
    return (*env)->NewString(env, (const jchar *) name, nameLength);
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_RegSetValueEx0(JNIEnv *env,
    jclass cls, jobject hkey, jstring valueName, jint type, jbyteArray data)
{
    const jchar *name = getChars(env, valueName);
    jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    LONG error = RegSetValueExW(getKey(env, hkey), (LPCWSTR) name, 0, type,
        (const BYTE *) bytes, data ? (*env)->GetArrayLength(env, data) : 0);

    if (bytes) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    releaseChars(env, valueName, name);
    if (error != ERROR_SUCCESS) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_RegDeleteValue0(JNIEnv *env,
    jclass cls, jobject hkey, jstring valueName)
{
    const jchar *name = getChars(env, valueName);
    LONG error = RegDeleteValueW(getKey(env, hkey), (LPCWSTR) name);

    releaseChars(env, valueName, name);
    if (error != ERROR_SUCCESS) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_RegDeleteKey0(JNIEnv *env, jclass cls,
    jobject hkey, jstring subKey)
{
    const jchar *name = getChars(env, subKey);
    LONG error = RegDeleteKeyW(getKey(env, hkey), (LPCWSTR) name);

    releaseChars(env, subKey, name);
    if (error != ERROR_SUCCESS) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_RegFlushKey0(JNIEnv *env, jclass cls,
    jobject hkey)
{
    LONG error = RegFlushKey(getKey(env, hkey));

    if (error != ERROR_SUCCESS) {
        throwError(env, error);
    }
}

JNIEXPORT void JNICALL Java_com_torrotix_winapi_WinApi_RegCreateKeyEx0(JNIEnv *env,
    jclass cls, jobject hkey, jstring subKey, jint options, jint samDesired,
    jobject securityAttributes, jobject disposition, jobject result)
{
    SECURITY_ATTRIBUTES sa;
    HKEY key = NULL;
    DWORD created = 0;
    const jchar *name = getChars(env, subKey);
    LONG error = RegCreateKeyExW(getKey(env, hkey), (LPCWSTR) name, 0, NULL, options,
        samDesired, toSecurityAttributes(env, securityAttributes, &sa), &key, &created);

    releaseChars(env, subKey, name);
    setKey(env, result, key, error);
    if (error == ERROR_SUCCESS) {
        setRefInt(env, disposition, created);
    }
}

JNIEXPORT jint JNICALL Java_com_torrotix_winapi_WinApi_ResumeThread0(JNIEnv *env, jclass cls,
    jobject handle)
{
    DWORD result = ResumeThread(getHandle(env, handle));

    if (result == (DWORD) -1) {
        throwLastError(env);
    }
    return result;
}

/* FILE_TYPE_UNKNOWN is a failure only when GetLastError says so. */
JNIEXPORT jint JNICALL Java_com_torrotix_winapi_WinApi_GetFileType0(JNIEnv *env, jclass cls,
    jobject handle)
{
    DWORD type = GetFileType(getHandle(env, handle));

    if (type == FILE_TYPE_UNKNOWN && GetLastError() != NO_ERROR) {
        throwLastError(env);
    }
    return type;
}
