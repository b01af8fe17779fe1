/*
 * Response base holding a success flag and an optional array of code and message errors. The
 * fields are read only through getters, and toString prints both for logging.
 */
package com.melnotra.melnotra_zh.http;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 接口返回基类：success 1 成功 0 失败，errors 为错误列表
 */
public class HttpModel implements Serializable {

    private int success;
    private Error[] errors;

    public int getSuccess() {
        return success;
    }

    public Error[] getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when the response has no errors array, so this does not
        // throw in that case.
        return "HttpModel{" +
                "success=" + success +
                ", errors=" + Arrays.toString(errors) +
                '}';
    }

    public static class Error implements Serializable {
        private String errorCode;
        private String errorMessage;

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "errorCode='" + errorCode + '\'' +
                    ", errorMessage='" + errorMessage + '\'' +
                    '}';
        }
    }
}
