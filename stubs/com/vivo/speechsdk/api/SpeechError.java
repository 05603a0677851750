/* Stand-in for the vivo speech SDK (not served by any registry): an engine error. */
package com.vivo.speechsdk.api;

public class SpeechError {
}
