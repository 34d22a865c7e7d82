// Host infrastructure (no real host class): the client resources, read from the class path.
package standin;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** {@code ns:path} is the class-path file {@code assets/ns/path} (the mod's resources, as a resource pack). */
public class ClassPathResources implements ResourceManager {
    public static final ClassPathResources INSTANCE = new ClassPathResources(ClassPathResources.class.getClassLoader());
    private final ClassLoader loader;

    public ClassPathResources(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        // When several class-path roots hold the same file, the class loader's first match wins,
        // with no pack order.
        URL url = loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(location.getNamespace(), url::openStream));
    }
}
