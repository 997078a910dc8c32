/*
 * Gson fills these fields by name from the login JSON, so the snake_case field names must match
 * the keys. DataBean maps the nested data object.
 */
package com.sm.yangyangyp.bean;

/**
 * Answer of the login endpoints: status 0 with data carries the new session.
 */
public class TokenBean {

    private int status;
    private String msg;
    /**
     * Stays null when the answer has no data key, as in a refusal that only carries status and
     * msg.
     */
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String new_token;
        private String token_type;
        private String expires_time;

        public String getNew_token() {
            return new_token;
        }

        public String getToken_type() {
            return token_type;
        }

        public String getExpires_time() {
            return expires_time;
        }
    }
}
