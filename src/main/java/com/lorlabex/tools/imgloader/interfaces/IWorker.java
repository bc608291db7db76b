/*
 * Takes a Request and carries out its loading.
 */
package com.lorlabex.tools.imgloader.interfaces;

import com.lorlabex.tools.imgloader.Request;

public interface IWorker {

    void startWork(Request request);
}
