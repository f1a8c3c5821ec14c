package billing;

import androidx.lifecycle.MutableLiveData;

/**
 * Live data holding the latest billing status.
 */
public class MutableStatusLiveData<T> extends MutableLiveData<T> {

    public MutableStatusLiveData() {
        super();
    }
}
