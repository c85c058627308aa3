/*
 * Stand-in for the QQ community SDK (com.tencent.mbox), which no registry serves: receives the
 * replies of the local community in MBoxClient.
 */
package com.tencent.mbox.cp;

public interface InfoListener {
    /**
     * msgId 3 answers an upload, 12 a ranking request.
     */
    void notify(int msgId, ResponseInfo info);
}
