// Stand-in for Umeng social's SocializeException: the stand-in's sign-ins do not fail, so it is never thrown.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
