package com.fenrivel.hulovpn.imageloader;

import b4.a_2;

public class HaloGlideModule extends a_2 {
    @Override
    public boolean c() {
        return false;
    }
}
