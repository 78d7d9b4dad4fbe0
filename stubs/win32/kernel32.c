/*
 * Stand-in for Windows' own kernel32 functions, so that the WinAPI library builds and runs on
 * Linux: the Win32 calls that src/main/native/WinAPI.c makes, done over POSIX. A HANDLE points at
 * a small record of a file descriptor, a process, a thread or a process snapshot; the last error
 * is kept per thread, with errno mapped to Win32 error codes.
 */
#define _GNU_SOURCE
#include <windows.h>
#include <tlhelp32.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define MAGIC 0x57696e33

enum kind { FILE_OBJECT = 1, PROCESS_OBJECT, THREAD_OBJECT, SNAPSHOT_OBJECT };

struct object {
    int magic;
    enum kind kind;
    /* a file's descriptor; for a suspended thread, the write end of the gate it waits on */
    int fd;
    pid_t pid;
    /* a process that ended, or that TerminateProcess ended, and its exit code */
    BOOL ended, terminated;
    DWORD exitCode;
    /* a snapshot's processes, and the next one to report */
    PROCESSENTRY32W *entries;
    int count, next;
};

/* the records of the standard handles, kept for the life of the process */
static struct object standard[3];

static __thread DWORD lastError;

static const struct { DWORD code; const char *text; } messages[] = {
    { ERROR_SUCCESS, "The operation completed successfully." },
    { ERROR_FILE_NOT_FOUND, "The file was not found." },
    { ERROR_PATH_NOT_FOUND, "The path was not found." },
    { ERROR_ACCESS_DENIED, "Access is denied." },
    { ERROR_INVALID_HANDLE, "The handle is invalid." },
    { ERROR_NOT_ENOUGH_MEMORY, "Not enough memory." },
    { ERROR_NO_MORE_FILES, "There are no more files." },
    { ERROR_GEN_FAILURE, "The device does not work." },
    { ERROR_FILE_EXISTS, "The file exists." },
    { ERROR_INVALID_PARAMETER, "The parameter is incorrect." },
    { ERROR_BROKEN_PIPE, "The pipe has been ended." },
    { ERROR_DISK_FULL, "The disk is full." },
    { ERROR_DIR_NOT_EMPTY, "The directory is not empty." },
    { ERROR_ALREADY_EXISTS, "The file already exists." },
    { ERROR_FILENAME_EXCED_RANGE, "The file name is too long." },
    { ERROR_NO_DATA, "The pipe is being closed." },
    { ERROR_MORE_DATA, "More data is available." },
    { ERROR_NO_MORE_ITEMS, "No more data is available." },
    { ERROR_DIRECTORY, "The directory name is invalid." },
};

DWORD GetLastError(void)
{
    return lastError;
}

void SetLastError(DWORD error)
{
    lastError = error;
}

/* The Win32 error code for an errno value; advapi32.c uses it too. */
DWORD winapiError(int error)
{
    switch (error) {
    case 0: return ERROR_SUCCESS;
    case ENOENT: return ERROR_FILE_NOT_FOUND;
    case ENOTDIR: return ERROR_PATH_NOT_FOUND;
    case EACCES: case EPERM: case EISDIR: case EROFS: return ERROR_ACCESS_DENIED;
    case EBADF: return ERROR_INVALID_HANDLE;
    case ENOMEM: return ERROR_NOT_ENOUGH_MEMORY;
    case EEXIST: return ERROR_ALREADY_EXISTS;
    case EINVAL: case ESRCH: return ERROR_INVALID_PARAMETER;
    case EPIPE: return ERROR_NO_DATA;
    case ENOSPC: return ERROR_DISK_FULL;
    case ENOTEMPTY: return ERROR_DIR_NOT_EMPTY;
    case ENAMETOOLONG: return ERROR_FILENAME_EXCED_RANGE;
    default: return ERROR_GEN_FAILURE;
    }
}

static BOOL fail(DWORD error)
{
    lastError = error;
    return FALSE;
}

static BOOL failErrno(void)
{
    return fail(winapiError(errno));
}

/* A UTF-8 copy of the first length characters of string, or up to its NUL when length < 0. */
char *winapiUtf8(LPCWSTR string, long length)
{
    char *result, *p;
    long i;

    if (!string) {
        return NULL;
    }
    if (length < 0) {
        for (length = 0; string[length]; length++) {
        }
    }
    if (!(p = result = malloc(3 * length + 1))) {
        return NULL;
    }
    for (i = 0; i < length; i++) {
        uint32_t c = string[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && string[i + 1] >= 0xDC00
                && string[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (string[++i] - 0xDC00);
        }
        if (c < 0x80) {
            *p++ = c;
        }
        else if (c < 0x800) {
            *p++ = 0xC0 | c >> 6;
            *p++ = 0x80 | (c & 0x3F);
        }
        else if (c < 0x10000) {
            *p++ = 0xE0 | c >> 12;
            *p++ = 0x80 | (c >> 6 & 0x3F);
            *p++ = 0x80 | (c & 0x3F);
        }
        else {
            *p++ = 0xF0 | c >> 18;
            *p++ = 0x80 | (c >> 12 & 0x3F);
            *p++ = 0x80 | (c >> 6 & 0x3F);
            *p++ = 0x80 | (c & 0x3F);
        }
    }
    *p = 0;
    return result;
}

/*
 * Writes the UTF-16 of a UTF-8 string, NUL-terminated, into buffer of size characters. Returns
 * its length without the NUL, or -1 when it does not fit.
 */
long winapiUtf16(const char *string, LPWSTR buffer, DWORD size)
{
    const unsigned char *p = (const unsigned char *) string;
    DWORD n = 0;

    while (*p) {
        uint32_t c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;

        c &= 0x7F >> more;
        for (; more > 0 && (*p & 0xC0) == 0x80; more--) {
            c = c << 6 | (*p++ & 0x3F);
        }
        if (n + (c >= 0x10000) + 1 >= size) {
            return -1;
        }
        if (c >= 0x10000) {
            buffer[n++] = 0xD800 + ((c - 0x10000) >> 10);
            c = 0xDC00 + ((c - 0x10000) & 0x3FF);
        }
        buffer[n++] = c;
    }
    if (size == 0) {
        return -1;
    }
    buffer[n] = 0;
    return n;
}

DWORD FormatMessageW(DWORD flags, LPCVOID source, DWORD messageId, DWORD languageId,
    LPWSTR buffer, DWORD size, va_list *arguments)
{
    size_t i;

    for (i = 0; i < sizeof messages / sizeof *messages; i++) {
        if (messages[i].code == messageId) {
            long length = winapiUtf16(messages[i].text, buffer, size);
            return length < 0 ? fail(ERROR_MORE_DATA) : length;
        }
    }
    return fail(ERROR_MR_MID_NOT_FOUND);
}

static struct object *newObject(enum kind kind)
{
    struct object *o = calloc(1, sizeof *o);

    if (!o) {
        fail(ERROR_NOT_ENOUGH_MEMORY);
        return NULL;
    }
    o->magic = MAGIC;
    o->kind = kind;
    o->fd = -1;
    return o;
}

/* The record behind a handle of the kind, or of any kind when kind is 0. */
static struct object *object(HANDLE handle, enum kind kind)
{
    struct object *o = handle;

    if (!o || handle == INVALID_HANDLE_VALUE || o->magic != MAGIC || (kind && o->kind != kind)) {
        fail(ERROR_INVALID_HANDLE);
        return NULL;
    }
    return o;
}

/* A handle for a new file descriptor, or INVALID_HANDLE_VALUE when fd < 0. */
static HANDLE fileHandle(int fd)
{
    struct object *o;

    if (fd < 0) {
        failErrno();
        return INVALID_HANDLE_VALUE;
    }
    if (!(o = newObject(FILE_OBJECT))) {
        close(fd);
        return INVALID_HANDLE_VALUE;
    }
    o->fd = fd;
    return o;
}

/* A handle is inherited by child processes when its descriptor is not closed on exec. */
static int closeOnExec(LPSECURITY_ATTRIBUTES sa)
{
    return sa && sa->bInheritHandle ? 0 : O_CLOEXEC;
}

BOOL CreatePipe(PHANDLE readPipe, PHANDLE writePipe, LPSECURITY_ATTRIBUTES sa, DWORD size)
{
    int fds[2];

    if (pipe2(fds, closeOnExec(sa))) {
        return failErrno();
    }
    *readPipe = fileHandle(fds[0]);
    *writePipe = fileHandle(fds[1]);
    return *readPipe != INVALID_HANDLE_VALUE && *writePipe != INVALID_HANDLE_VALUE;
}

HANDLE CreateFileW(LPCWSTR fileName, DWORD desiredAccess, DWORD shareMode,
    LPSECURITY_ATTRIBUTES sa, DWORD creationDisposition, DWORD flagsAndAttributes,
    HANDLE templateFile)
{
    /* by disposition; CREATE_ALWAYS and OPEN_ALWAYS open an existing file in a second try */
    static const int flags[] = { 0, O_CREAT | O_EXCL, O_CREAT | O_EXCL, 0, O_CREAT | O_EXCL,
        O_TRUNC };
    BOOL read = (desiredAccess & (GENERIC_READ | GENERIC_ALL)) != 0;
    BOOL write = (desiredAccess & (GENERIC_WRITE | GENERIC_ALL)) != 0;
    int mode = (read && write ? O_RDWR : write ? O_WRONLY : O_RDONLY) | closeOnExec(sa);
    BOOL existed = FALSE;
    char *path;
    int fd;
    HANDLE result;

    if (creationDisposition < CREATE_NEW || creationDisposition > TRUNCATE_EXISTING) {
        fail(ERROR_INVALID_PARAMETER);
        return INVALID_HANDLE_VALUE;
    }
    path = winapiUtf8(fileName, -1);
    fd = open(path, mode | flags[creationDisposition], 0666);
    if (fd < 0 && errno == EEXIST && creationDisposition != CREATE_NEW) {
        existed = TRUE;
        fd = open(path, mode | (creationDisposition == CREATE_ALWAYS ? O_TRUNC : 0));
    }
    free(path);
    if (fd < 0 && errno == EEXIST) {
        fail(ERROR_FILE_EXISTS);
        return INVALID_HANDLE_VALUE;
    }
    result = fileHandle(fd);
    if (result != INVALID_HANDLE_VALUE) {
        lastError = existed ? ERROR_ALREADY_EXISTS : ERROR_SUCCESS;
    }
    return result;
}

BOOL ReadFile(HANDLE file, LPVOID buffer, DWORD size, LPDWORD count, LPVOID overlapped)
{
    struct object *o = object(file, FILE_OBJECT);
    struct stat st;
    ssize_t n;

    *count = 0;
    if (!o) {
        return FALSE;
    }
    do {
        n = read(o->fd, buffer, size);
    } while (n < 0 && errno == EINTR);
    if (n < 0) {
        return failErrno();
    }
    /* as on Windows, the end of a pipe that no writer holds any more is an error */
    if (n == 0 && size > 0 && !fstat(o->fd, &st) && S_ISFIFO(st.st_mode)) {
        return fail(ERROR_BROKEN_PIPE);
    }
    *count = n;
    return TRUE;
}

BOOL WriteFile(HANDLE file, LPCVOID buffer, DWORD size, LPDWORD count, LPVOID overlapped)
{
    struct object *o = object(file, FILE_OBJECT);
    ssize_t n;

    *count = 0;
    if (!o) {
        return FALSE;
    }
    while (*count < size) {
        n = write(o->fd, (const char *) buffer + *count, size - *count);
        if (n < 0 && errno != EINTR) {
            return failErrno();
        }
        *count += n > 0 ? n : 0;
    }
    return TRUE;
}

/* Closing a suspended thread's handle keeps its gate shut: the process stays suspended. */
BOOL CloseHandle(HANDLE handle)
{
    struct object *o = object(handle, 0);
    int fd;

    if (!o) {
        return FALSE;
    }
    fd = o->kind == FILE_OBJECT ? o->fd : -1;
    if (o < standard || o >= standard + 3) {
        o->magic = 0;
        free(o->entries);
        free(o);
    }
    return fd >= 0 && close(fd) ? failErrno() : TRUE;
}

BOOL SetFilePointerEx(HANDLE file, LARGE_INTEGER distance, PLARGE_INTEGER newFilePointer,
    DWORD moveMethod)
{
    struct object *o = object(file, FILE_OBJECT);
    off_t position;

    if (!o) {
        return FALSE;
    }
    if (moveMethod > FILE_END) {
        return fail(ERROR_INVALID_PARAMETER);
    }
    /* FILE_BEGIN, FILE_CURRENT and FILE_END have the values of SEEK_SET, SEEK_CUR, SEEK_END */
    if ((position = lseek(o->fd, distance.QuadPart, moveMethod)) < 0) {
        return failErrno();
    }
    if (newFilePointer) {
        newFilePointer->QuadPart = position;
    }
    return TRUE;
}

BOOL SetEndOfFile(HANDLE file)
{
    struct object *o = object(file, FILE_OBJECT);
    off_t position;

    if (!o) {
        return FALSE;
    }
    if ((position = lseek(o->fd, 0, SEEK_CUR)) < 0 || ftruncate(o->fd, position)) {
        return failErrno();
    }
    return TRUE;
}

DWORD GetFileType(HANDLE file)
{
    struct object *o = object(file, FILE_OBJECT);
    struct stat st;

    if (!o) {
        return FILE_TYPE_UNKNOWN;
    }
    if (fstat(o->fd, &st)) {
        return failErrno();
    }
    lastError = NO_ERROR;
    return S_ISREG(st.st_mode) ? FILE_TYPE_DISK : S_ISCHR(st.st_mode) ? FILE_TYPE_CHAR
        : S_ISFIFO(st.st_mode) || S_ISSOCK(st.st_mode) ? FILE_TYPE_PIPE : FILE_TYPE_UNKNOWN;
}

/* NULL when the process has no such standard handle. */
HANDLE GetStdHandle(DWORD stdHandle)
{
    DWORD fd = STD_INPUT_HANDLE - stdHandle;

    if (fd > 2) {
        fail(ERROR_INVALID_HANDLE);
        return INVALID_HANDLE_VALUE;
    }
    if (fcntl(fd, F_GETFD) < 0) {
        return NULL;
    }
    standard[fd].magic = MAGIC;
    standard[fd].kind = FILE_OBJECT;
    standard[fd].fd = fd;
    return &standard[fd];
}

HANDLE GetCurrentProcess(void)
{
    return (HANDLE)(LONG_PTR) -1;
}

/* Duplicates file handles within the current process. */
BOOL DuplicateHandle(HANDLE sourceProcess, HANDLE source, HANDLE targetProcess,
    LPHANDLE target, DWORD desiredAccess, BOOL inheritHandle, DWORD options)
{
    struct object *o;

    if (sourceProcess != GetCurrentProcess() || targetProcess != GetCurrentProcess()) {
        return fail(ERROR_INVALID_HANDLE);
    }
    if (!(o = object(source, FILE_OBJECT))) {
        return FALSE;
    }
    *target = fileHandle(fcntl(o->fd, inheritHandle ? F_DUPFD : F_DUPFD_CLOEXEC, 0));
    if (*target == INVALID_HANDLE_VALUE) {
        return FALSE;
    }
    if (options & DUPLICATE_CLOSE_SOURCE) {
        CloseHandle(source);
    }
    return TRUE;
}

BOOL SetHandleInformation(HANDLE handle, DWORD mask, DWORD flags)
{
    struct object *o = object(handle, FILE_OBJECT);

    if (!o) {
        return FALSE;
    }
    if ((mask & HANDLE_FLAG_INHERIT)
            && fcntl(o->fd, F_SETFD, flags & HANDLE_FLAG_INHERIT ? 0 : FD_CLOEXEC)) {
        return failErrno();
    }
    return TRUE;
}

BOOL GetHandleInformation(HANDLE handle, LPDWORD flags)
{
    struct object *o = object(handle, FILE_OBJECT);
    int fdFlags;

    if (!o) {
        return FALSE;
    }
    if ((fdFlags = fcntl(o->fd, F_GETFD)) < 0) {
        return failErrno();
    }
    *flags = fdFlags & FD_CLOEXEC ? 0 : HANDLE_FLAG_INHERIT;
    return TRUE;
}

BOOL CreateDirectoryW(LPCWSTR pathName, LPSECURITY_ATTRIBUTES sa)
{
    char *path = winapiUtf8(pathName, -1);
    int result = mkdir(path, 0777);

    free(path);
    return result ? failErrno() : TRUE;
}

/* Calls a POSIX function of two paths. */
static BOOL pathCall(int (*call)(const char *, const char *), LPCWSTR first, LPCWSTR second)
{
    char *a = winapiUtf8(first, -1), *b = winapiUtf8(second, -1);
    int result = call(a, b);

    free(a);
    free(b);
    return result ? failErrno() : TRUE;
}

BOOL CreateHardLinkW(LPCWSTR fileName, LPCWSTR existingFileName, LPSECURITY_ATTRIBUTES sa)
{
    return pathCall(link, existingFileName, fileName);
}

BOOLEAN CreateSymbolicLinkW(LPCWSTR symlinkFileName, LPCWSTR targetFileName, DWORD flags)
{
    return pathCall(symlink, targetFileName, symlinkFileName);
}

static void freeStrings(char **strings)
{
    char **p;

    for (p = strings; p && *p; p++) {
        free(*p);
    }
    free(strings);
}

/* The words of a command line, split by Windows' rules, as a NULL-terminated array. */
static char **splitCommandLine(LPCWSTR line)
{
    size_t length = 0, count = 0;
    char **words;
    WCHAR *word, *w;

    while (line[length]) {
        length++;
    }
    words = calloc(length / 2 + 2, sizeof *words);
    word = malloc((length + 1) * sizeof *word);
    while (words && word) {
        BOOL quoted = FALSE;

        while (*line == ' ' || *line == '\t') {
            line++;
        }
        if (!*line) {
            break;
        }
        w = word;
        while (*line && (quoted || (*line != ' ' && *line != '\t'))) {
            size_t slashes = 0;

            while (*line == '\\') {
                slashes++;
                line++;
            }
            if (*line == '"') {
                /* 2n backslashes and a quote are n backslashes, and the quote opens or closes;
                   2n + 1 backslashes and a quote are n backslashes and a quote */
                for (; slashes >= 2; slashes -= 2) {
                    *w++ = '\\';
                }
                if (slashes || (quoted && line[1] == '"')) {
                    *w++ = '"';
                    line += 1 + !slashes;
                }
                else {
                    quoted = !quoted;
                    line++;
                }
            }
            else {
                for (; slashes > 0; slashes--) {
                    *w++ = '\\';
                }
                if (*line && (quoted || (*line != ' ' && *line != '\t'))) {
                    *w++ = *line++;
                }
            }
        }
        words[count++] = winapiUtf8(word, w - word);
    }
    free(word);
    return words;
}

/* The strings of an environment block, which ends with an empty string. */
static char **splitBlock(LPCWSTR block)
{
    size_t count = 0, i = 0;
    LPCWSTR p;
    char **strings;

    for (p = block; *p; count++) {
        while (*p++) {
        }
    }
    if ((strings = calloc(count + 1, sizeof *strings))) {
        for (p = block; *p; i++) {
            strings[i] = winapiUtf8(p, -1);
            while (*p++) {
            }
        }
    }
    return strings;
}

/* The absolute path of a program: its name when it holds a slash, else found on PATH. */
static char *findProgram(const char *name)
{
    const char *path = getenv("PATH"), *end;
    char *candidate;

    if (strchr(name, '/')) {
        return access(name, X_OK) ? NULL : realpath(name, NULL);
    }
    for (; path && *path; path = *end ? end + 1 : end) {
        end = strchrnul(path, ':');
        if (asprintf(&candidate, "%.*s/%s", (int)(end - path), path, name) < 0) {
            return NULL;
        }
        if (!access(candidate, X_OK)) {
            return candidate;
        }
        free(candidate);
    }
    return NULL;
}

/*
 * Forks and executes the program. A suspended child waits on a gate, a pipe whose write end the
 * thread handle holds, before it runs; ResumeThread closes that end.
 */
BOOL CreateProcessW(LPCWSTR applicationName, LPWSTR commandLine,
    LPSECURITY_ATTRIBUTES processAttributes, LPSECURITY_ATTRIBUTES threadAttributes,
    BOOL inheritHandles, DWORD creationFlags, LPVOID environment, LPCWSTR currentDirectory,
    LPSTARTUPINFOW startupInfo, LPPROCESS_INFORMATION processInformation)
{
    extern char **environ;
    char **argv = splitCommandLine(commandLine ? commandLine : applicationName);
    char *name = applicationName ? winapiUtf8(applicationName, -1) : argv ? argv[0] : NULL;
    char *program = name ? findProgram(name) : NULL;
    char *directory = winapiUtf8(currentDirectory, -1);
    char **envp = environment ? splitBlock(environment) : environ;
    struct object *process = newObject(PROCESS_OBJECT), *thread = newObject(THREAD_OBJECT);
    int std[3] = { 0, 1, 2 }, gate[2] = { -1, -1 }, i;
    struct stat st;
    pid_t pid = -1;

    if (startupInfo->dwFlags & STARTF_USESTDHANDLES) {
        HANDLE given[3] = { startupInfo->hStdInput, startupInfo->hStdOutput,
            startupInfo->hStdError };
        for (i = 0; i < 3; i++) {
            struct object *o = given[i] ? object(given[i], FILE_OBJECT) : NULL;
            std[i] = o ? o->fd : -1;
        }
    }
    if (!argv || !envp || !process || !thread) {
        fail(ERROR_NOT_ENOUGH_MEMORY);
    }
    else if (!program) {
        fail(ERROR_FILE_NOT_FOUND);
    }
    else if (directory && (stat(directory, &st) || !S_ISDIR(st.st_mode))) {
        fail(ERROR_DIRECTORY);
    }
    else if ((creationFlags & CREATE_SUSPENDED) && pipe2(gate, O_CLOEXEC)) {
        failErrno();
    }
    else if ((pid = fork()) < 0) {
        failErrno();
    }
    else if (pid == 0) {
        sigset_t none;
        char c;

        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        if (gate[0] >= 0) {
            close(gate[1]);
            while (read(gate[0], &c, 1) < 0 && errno == EINTR) {
            }
        }
        /* the standard handles go to 0-2 through copies above them, so none overwrites another */
        for (i = 0; i < 3; i++) {
            std[i] = std[i] < 0 ? -1 : fcntl(std[i], F_DUPFD_CLOEXEC, 3);
        }
        for (i = 0; i < 3; i++) {
            if (std[i] < 0) {
                close(i);
            }
            else {
                dup2(std[i], i);
            }
        }
        if (!inheritHandles) {
            close_range(3, ~0U, 0);
        }
        if (!directory || !chdir(directory)) {
            execve(program, argv, envp);
        }
        _exit(127);
    }
    if (gate[0] >= 0) {
        close(gate[0]);
    }
    if (pid > 0) {
        process->pid = thread->pid = pid;
        thread->fd = gate[1];
        processInformation->hProcess = process;
        processInformation->hThread = thread;
        processInformation->dwProcessId = processInformation->dwThreadId = pid;
    }
    else {
        free(process);
        free(thread);
    }
    if (applicationName) {
        free(name);
    }
    freeStrings(argv);
    free(program);
    free(directory);
    if (envp != environ) {
        freeStrings(envp);
    }
    return pid > 0;
}

DWORD ResumeThread(HANDLE thread)
{
    struct object *o = object(thread, THREAD_OBJECT);

    if (!o) {
        return (DWORD) -1;
    }
    if (o->fd < 0) {
        return 0;
    }
    close(o->fd);
    o->fd = -1;
    return 1;
}

/* Whether the process has ended; the exit code of a child of this process is kept. */
static BOOL ended(struct object *o)
{
    int status;
    pid_t result;

    if (!o->ended) {
        result = waitpid(o->pid, &status, WNOHANG);
        if (result == o->pid) {
            o->ended = TRUE;
            o->exitCode = WIFEXITED(status) ? (DWORD) WEXITSTATUS(status)
                : o->terminated ? o->exitCode : 128 + (DWORD) WTERMSIG(status);
        }
        else if (result < 0 && kill(o->pid, 0) && errno == ESRCH) {
            o->ended = TRUE;
        }
    }
    return o->ended;
}

DWORD WaitForSingleObject(HANDLE handle, DWORD milliseconds)
{
    struct object *o = object(handle, PROCESS_OBJECT);
    struct timespec start, now, pause = { 0, 2000000 };

    if (!o) {
        return WAIT_FAILED;
    }
    clock_gettime(CLOCK_MONOTONIC, &start);
    while (!ended(o)) {
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (milliseconds != INFINITE && (now.tv_sec - start.tv_sec) * 1000
                + (now.tv_nsec - start.tv_nsec) / 1000000 >= (int64_t) milliseconds) {
            return WAIT_TIMEOUT;
        }
        nanosleep(&pause, NULL);
    }
    return WAIT_OBJECT_0;
}

BOOL GetExitCodeProcess(HANDLE handle, LPDWORD exitCode)
{
    struct object *o = object(handle, PROCESS_OBJECT);

    if (!o) {
        return FALSE;
    }
    *exitCode = ended(o) ? o->exitCode : STILL_ACTIVE;
    return TRUE;
}

BOOL TerminateProcess(HANDLE handle, DWORD exitCode)
{
    struct object *o = object(handle, PROCESS_OBJECT);

    if (!o) {
        return FALSE;
    }
    if (ended(o)) {
        return fail(ERROR_ACCESS_DENIED);
    }
    o->terminated = TRUE;
    o->exitCode = exitCode;
    return kill(o->pid, SIGKILL) ? failErrno() : TRUE;
}

HANDLE OpenProcess(DWORD desiredAccess, BOOL inheritHandle, DWORD processId)
{
    struct object *o;

    /* 0 and negative ids would name process groups to kill() */
    if ((pid_t) processId <= 0 || (kill(processId, 0) && errno == ESRCH)) {
        fail(ERROR_INVALID_PARAMETER);
        return NULL;
    }
    if ((o = newObject(PROCESS_OBJECT))) {
        o->pid = processId;
    }
    return o;
}

/* A snapshot of the processes that /proc lists. */
HANDLE CreateToolhelp32Snapshot(DWORD flags, DWORD processId)
{
    struct object *o = newObject(SNAPSHOT_OBJECT);
    DIR *dir = o ? opendir("/proc") : NULL;
    struct dirent *entry;

    if (!dir) {
        if (o) {
            failErrno();
            free(o);
        }
        return INVALID_HANDLE_VALUE;
    }
    while ((entry = readdir(dir))) {
        char path[64], stat[1024], *open, *close;
        int pid = atoi(entry->d_name), parent;
        PROCESSENTRY32W *e;
        FILE *file;
        size_t n;

        snprintf(path, sizeof path, "/proc/%d/stat", pid);
        if (pid <= 0 || !(file = fopen(path, "re"))) {
            continue;
        }
        n = fread(stat, 1, sizeof stat - 1, file);
        fclose(file);
        stat[n] = 0;
        /* pid (name) state ppid ... */
        open = strchr(stat, '(');
        close = strrchr(stat, ')');
        if (!open || !close || sscanf(close + 1, " %*c %d", &parent) != 1) {
            continue;
        }
        *close = 0;
        if (o->count % 64 == 0) {
            e = realloc(o->entries, (o->count + 64) * sizeof *e);
            if (!e) {
                break;
            }
            o->entries = e;
        }
        e = &o->entries[o->count++];
        memset(e, 0, sizeof *e);
        e->dwSize = sizeof *e;
        e->th32ProcessID = pid;
        e->th32ParentProcessID = parent;
        winapiUtf16(open + 1, e->szExeFile, MAX_PATH);
    }
    closedir(dir);
    return o;
}

BOOL Process32NextW(HANDLE snapshot, LPPROCESSENTRY32W entry)
{
    struct object *o = object(snapshot, SNAPSHOT_OBJECT);

    if (!o) {
        return FALSE;
    }
    if (o->next >= o->count) {
        return fail(ERROR_NO_MORE_FILES);
    }
    *entry = o->entries[o->next++];
    return TRUE;
}

BOOL Process32FirstW(HANDLE snapshot, LPPROCESSENTRY32W entry)
{
    struct object *o = object(snapshot, SNAPSHOT_OBJECT);

    if (!o) {
        return FALSE;
    }
    o->next = 0;
    return Process32NextW(snapshot, entry);
}
