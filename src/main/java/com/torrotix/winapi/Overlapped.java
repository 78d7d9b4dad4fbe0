package com.torrotix.winapi;

/**
 * OVERLAPPED; asynchronous I/O is not supported, so it holds nothing.
 */
public class Overlapped {
}
