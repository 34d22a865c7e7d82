// Stand-in for GeckoLib 4's software.bernie.geckolib.util.GeckoLibUtil: only what Skyfront uses.
package software.bernie.geckolib.util;

public final class GeckoLibUtil {
}
