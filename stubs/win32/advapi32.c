/*
 * Stand-in for Windows' own advapi32 registry functions, so that the WinAPI library builds and
 * runs on Linux. The registry is a tree of folders under the folder that the environment
 * variable WINAPI_REGISTRY names: a folder per predefined root, named as the root, and a folder
 * per key; in a key's folder, a file per value, named '=' and the value's name (only '=' for the
 * default value), holding the type (4 bytes) and then the data. An HKEY that is not a predefined
 * one points at a record of its folder's path.
 */
#define _GNU_SOURCE
#include <windows.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* in kernel32.c */
DWORD winapiError(int error);
char *winapiUtf8(LPCWSTR string, long length);
long winapiUtf16(const char *string, LPWSTR buffer, DWORD size);

#define KEY_MAGIC 0x4b657921

struct key {
    int magic;
    char *path;
};

static const struct { HKEY key; const char *name; } roots[] = {
    { HKEY_CLASSES_ROOT, "HKEY_CLASSES_ROOT" },
    { HKEY_CURRENT_USER, "HKEY_CURRENT_USER" },
    { HKEY_LOCAL_MACHINE, "HKEY_LOCAL_MACHINE" },
    { HKEY_USERS, "HKEY_USERS" },
    { HKEY_CURRENT_CONFIG, "HKEY_CURRENT_CONFIG" },
};

static const char *rootName(HKEY key)
{
    size_t i;

    for (i = 0; i < sizeof roots / sizeof *roots; i++) {
        if (key == roots[i].key) {
            return roots[i].name;
        }
    }
    return NULL;
}

/* The folder of a key's subkey, or of the key when subKey is NULL or empty; free it. */
static char *keyPath(HKEY key, LPCWSTR subKey, LONG *error)
{
    const char *root = rootName(key), *registry = getenv("WINAPI_REGISTRY");
    struct key *k = (struct key *) key;
    char *sub = winapiUtf8(subKey, -1), *result = NULL, *p;
    int length;

    for (p = sub; p && *p; p++) {
        if (*p == '\\') {
            *p = '/';
        }
    }
    *error = ERROR_SUCCESS;
    if (root && !registry) {
        *error = ERROR_FILE_NOT_FOUND;
    }
    else if (!root && (!k || k->magic != KEY_MAGIC)) {
        *error = ERROR_INVALID_HANDLE;
    }
    else {
        length = root ? asprintf(&result, "%s/%s", registry, root)
            : asprintf(&result, "%s", k->path);
        if (length >= 0 && sub && *sub) {
            free(result);
            length = root ? asprintf(&result, "%s/%s/%s", registry, root, sub)
                : asprintf(&result, "%s/%s", k->path, sub);
        }
        if (length < 0) {
            result = NULL;
            *error = ERROR_NOT_ENOUGH_MEMORY;
        }
    }
    free(sub);
    return result;
}

/* The file of a key's value; free it. */
static char *valuePath(HKEY key, LPCWSTR valueName, LONG *error)
{
    char *folder = keyPath(key, NULL, error), *name = winapiUtf8(valueName, -1), *result = NULL;

    if (folder && asprintf(&result, "%s/=%s", folder, name ? name : "") < 0) {
        result = NULL;
        *error = ERROR_NOT_ENOUGH_MEMORY;
    }
    free(folder);
    free(name);
    return result;
}

/* An open key for a folder; the key takes the path. */
static LONG openKey(char *path, PHKEY result)
{
    struct key *k = malloc(sizeof *k);

    if (!k) {
        free(path);
        return ERROR_NOT_ENOUGH_MEMORY;
    }
    k->magic = KEY_MAGIC;
    k->path = path;
    *result = (HKEY) k;
    return ERROR_SUCCESS;
}

static int compareNames(const void *a, const void *b)
{
    return strcmp(*(char *const *) a, *(char *const *) b);
}

static void freeNames(char **names, int count)
{
    while (count > 0) {
        free(names[--count]);
    }
    free(names);
}

/* The names of a folder's subkeys, or of its values (without their '='), sorted; -1 on error. */
static int listNames(const char *folder, BOOL keys, char ***names)
{
    DIR *dir = opendir(folder);
    struct dirent *entry;
    struct stat st;
    int count = 0;
    char **grown;

    *names = NULL;
    if (!dir) {
        return -1;
    }
    while ((entry = readdir(dir))) {
        BOOL isFolder = entry->d_type == DT_DIR || (entry->d_type == DT_UNKNOWN
            && !fstatat(dirfd(dir), entry->d_name, &st, 0) && S_ISDIR(st.st_mode));

        if (keys ? !isFolder || entry->d_name[0] == '.' : isFolder || entry->d_name[0] != '=') {
            continue;
        }
        if (!(grown = realloc(*names, (count + 1) * sizeof *grown))) {
            break;
        }
        *names = grown;
        (*names)[count++] = strdup(entry->d_name + !keys);
    }
    closedir(dir);
    qsort(*names, count, sizeof **names, compareNames);
    return count;
}

/*
 * The path of the subkey or value at index, whose name goes to name as RegEnumKeyExW and
 * RegEnumValueW give it; NULL with ERROR_NO_MORE_ITEMS past the last.
 */
static char *entryAt(HKEY key, BOOL keys, DWORD index, LPWSTR name, LPDWORD nameLength,
    LONG *error)
{
    char *folder = keyPath(key, NULL, error), **names, *path = NULL;
    int count;
    long length;

    if (!folder) {
        return NULL;
    }
    if ((count = listNames(folder, keys, &names)) < 0) {
        *error = winapiError(errno);
    }
    else if (index >= (DWORD) count) {
        *error = ERROR_NO_MORE_ITEMS;
    }
    else if ((length = winapiUtf16(names[index], name, *nameLength)) < 0) {
        *error = ERROR_MORE_DATA;
    }
    else if (asprintf(&path, keys ? "%s/%s" : "%s/=%s", folder, names[index]) < 0) {
        path = NULL;
        *error = ERROR_NOT_ENOUGH_MEMORY;
    }
    else {
        *nameLength = length;
    }
    freeNames(names, count);
    free(folder);
    return path;
}

/* Reads a value's type, and its size and data as RegQueryValueExW does. */
static LONG readValue(const char *path, LPDWORD type, LPBYTE data, LPDWORD size)
{
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    struct stat st;
    DWORD valueType, length;
    LONG error = ERROR_SUCCESS;

    if (fd < 0) {
        return winapiError(errno);
    }
    if (fstat(fd, &st) || read(fd, &valueType, sizeof valueType) != sizeof valueType) {
        error = ERROR_GEN_FAILURE;
    }
    else {
        length = st.st_size - sizeof valueType;
        if (type) {
            *type = valueType;
        }
        if (data && *size < length) {
            error = ERROR_MORE_DATA;
        }
        else if (data && read(fd, data, length) != (ssize_t) length) {
            error = ERROR_GEN_FAILURE;
        }
        if (size) {
            *size = length;
        }
    }
    close(fd);
    return error;
}

LSTATUS RegCreateKeyExW(HKEY key, LPCWSTR subKey, DWORD reserved, LPWSTR keyClass,
    DWORD options, REGSAM samDesired, LPSECURITY_ATTRIBUTES sa, PHKEY result,
    LPDWORD disposition)
{
    LONG error;
    char *path = keyPath(key, subKey, &error), *p;
    BOOL existed = FALSE;

    if (!path) {
        return error;
    }
    /* the missing parents first */
    for (p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(path, 0777);
            *p = '/';
        }
    }
    if (mkdir(path, 0777)) {
        if (errno != EEXIST) {
            free(path);
            return winapiError(errno);
        }
        existed = TRUE;
    }
    if (disposition) {
        *disposition = existed ? REG_OPENED_EXISTING_KEY : REG_CREATED_NEW_KEY;
    }
    return openKey(path, result);
}

LSTATUS RegOpenKeyExW(HKEY key, LPCWSTR subKey, DWORD options, REGSAM samDesired,
    PHKEY result)
{
    LONG error;
    char *path = keyPath(key, subKey, &error);
    struct stat st;

    if (!path) {
        return error;
    }
    if (stat(path, &st) || !S_ISDIR(st.st_mode)) {
        free(path);
        return ERROR_FILE_NOT_FOUND;
    }
    return openKey(path, result);
}

/* The value is written aside and renamed over the old one: a reader sees one or the other. */
LSTATUS RegSetValueExW(HKEY key, LPCWSTR valueName, DWORD reserved, DWORD type,
    const BYTE *data, DWORD size)
{
    LONG error;
    char *path = valuePath(key, valueName, &error), *temporary;
    int fd;
    BOOL written;

    if (!path) {
        return error;
    }
    if (asprintf(&temporary, "%.*s/.value-XXXXXX", (int)(strrchr(path, '/') - path), path) < 0) {
        free(path);
        return ERROR_NOT_ENOUGH_MEMORY;
    }
    if ((fd = mkostemp(temporary, O_CLOEXEC)) < 0) {
        error = winapiError(errno);
    }
    else {
        written = write(fd, &type, sizeof type) == sizeof type
            && write(fd, data, size) == (ssize_t) size;
        if (close(fd) || !written || rename(temporary, path)) {
            error = winapiError(errno);
            unlink(temporary);
        }
    }
    free(temporary);
    free(path);
    return error;
}

LSTATUS RegQueryValueExW(HKEY key, LPCWSTR valueName, LPDWORD reserved, LPDWORD type,
    LPBYTE data, LPDWORD size)
{
    LONG error;
    char *path = valuePath(key, valueName, &error);

    if (path) {
        error = readValue(path, type, data, size);
        free(path);
    }
    return error;
}

LSTATUS RegEnumValueW(HKEY key, DWORD index, LPWSTR valueName, LPDWORD nameLength,
    LPDWORD reserved, LPDWORD type, LPBYTE data, LPDWORD size)
{
    LONG error;
    char *path = entryAt(key, FALSE, index, valueName, nameLength, &error);

    if (path) {
        error = readValue(path, type, data, size);
        free(path);
    }
    return error;
}

/* A key's last write time is its folder's. */
LSTATUS RegEnumKeyExW(HKEY key, DWORD index, LPWSTR keyName, LPDWORD nameLength,
    LPDWORD reserved, LPWSTR keyClass, LPDWORD classLength, PFILETIME lastWriteTime)
{
    LONG error;
    char *path = entryAt(key, TRUE, index, keyName, nameLength, &error);
    struct stat st;
    uint64_t time;

    if (path && stat(path, &st)) {
        error = winapiError(errno);
    }
    else if (path && lastWriteTime) {
        /* 100-nanosecond intervals since 1601-01-01, 11644473600 s before 1970 */
        time = (st.st_mtim.tv_sec + 11644473600ULL) * 10000000 + st.st_mtim.tv_nsec / 100;
        lastWriteTime->dwLowDateTime = (DWORD) time;
        lastWriteTime->dwHighDateTime = (DWORD)(time >> 32);
    }
    free(path);
    return error;
}

LSTATUS RegDeleteValueW(HKEY key, LPCWSTR valueName)
{
    LONG error;
    char *path = valuePath(key, valueName, &error);

    if (path) {
        error = unlink(path) ? winapiError(errno) : ERROR_SUCCESS;
        free(path);
    }
    return error;
}

/* As on Windows, a key that has subkeys is not deleted. */
LSTATUS RegDeleteKeyW(HKEY key, LPCWSTR subKey)
{
    LONG error;
    char *path = keyPath(key, subKey, &error), **names, *value;
    int count, i;

    if (!path) {
        return error;
    }
    if ((count = listNames(path, TRUE, &names)) < 0) {
        error = winapiError(errno);
    }
    else if (count > 0) {
        error = ERROR_ACCESS_DENIED;
    }
    freeNames(names, count);
    if (error == ERROR_SUCCESS && (count = listNames(path, FALSE, &names)) >= 0) {
        for (i = 0; i < count; i++) {
            if (asprintf(&value, "%s/=%s", path, names[i]) >= 0) {
                unlink(value);
                free(value);
            }
        }
        freeNames(names, count);
        error = rmdir(path) ? winapiError(errno) : ERROR_SUCCESS;
    }
    free(path);
    return error;
}

LSTATUS RegFlushKey(HKEY key)
{
    LONG error;
    char *path = keyPath(key, NULL, &error);
    int fd;

    if (path) {
        fd = open(path, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
        error = fd < 0 || fsync(fd) ? winapiError(errno) : ERROR_SUCCESS;
        if (fd >= 0) {
            close(fd);
        }
        free(path);
    }
    return error;
}

LSTATUS RegCloseKey(HKEY key)
{
    struct key *k = (struct key *) key;

    if (rootName(key)) {
        return ERROR_SUCCESS;
    }
    if (!k || k->magic != KEY_MAGIC) {
        return ERROR_INVALID_HANDLE;
    }
    k->magic = 0;
    free(k->path);
    free(k);
    return ERROR_SUCCESS;
}
