/*
 * Callback that ResultDispatcher invokes on one of its consumer threads for each delivered result.
 */
package com.torrelio.youtu.ResultData;

import com.torrelio.youtu.NetworkFramework.ConnectionBase;

public interface ResultInterface {
    void onResult(ResultBase result, ConnectionBase connection);

}
