package com.elvator.support.auth;

/**
 * The older name of the cloud login; getInstance() is NewDAuth's.
 */
public class DAuth extends NewDAuth {
}
