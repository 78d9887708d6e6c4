// Stand-in: support-library FragmentStatePagerAdapter under its obfuscated name
// android.support.v4.a.z. Hands on to the real android.support.v4.app.FragmentStatePagerAdapter
// (support-v4 28.0.0); subclasses supply getItem and getCount.
package android.support.v4.a;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class z extends FragmentStatePagerAdapter {
    public z(FragmentManager manager) {
        super(manager);
    }
}
