/*
 * Stand-in for LoggingInterceptor (com.github.ihsanbal:LoggingInterceptor), which no registry reachable here serves.
 * How much of each request/response the interceptor logs.
 */
package com.ihsanbal.logging;

public enum Level {
    NONE, BASIC, HEADERS, BODY
}
