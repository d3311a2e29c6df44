// Compile-time stand-in for the platform's own hidden ITelephony interface: only the members
// EasyAnswerButton and EasyAnswerButtonClone call. At run time the platform's interface is used.
package com.android.internal.telephony;

public interface ITelephony
{
    void silenceRinger();

    void answerRingingCall();

    boolean endCall();
}
