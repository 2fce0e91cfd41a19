// Stand-in for the maker's network framework: a_2 is a Callback that ignores the answer.
package com.agile.frame.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class e {
    public static class a_2<T> implements Callback<T> {
        @Override
        public void onResponse(Call<T> call, Response<T> response) {
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
        }
    }
}
