// Stand-in for the UC game SDK (cn.uc.gamesdk): the result listener its pay call answers on.
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {
	void callback(int statuscode, T data);
}
