// Stand-in for NeoForge 21.1's net.neoforged.fml.common.asm.enumextension.EnumProxy: only what Skyfront uses.
package net.neoforged.fml.common.asm.enumextension;

import java.util.Arrays;
import java.util.List;
import org.jetbrains.annotations.ApiStatus;

/**
 * The constructor parameters of an enum constant that the enum extension adds (named in
 * META-INF/enumextensions.json), and, once the enum class has run its static init, that constant.
 */
public final class EnumProxy<T extends Enum<T>> {
    private final Class<T> enumClass;
    private final List<Object> parameters;
    private volatile T enumValue;

    public EnumProxy(Class<T> enumClass, Object... parameters) {
        this(enumClass, Arrays.asList(parameters));
    }

    public EnumProxy(Class<T> enumClass, List<Object> parameters) {
        this.enumClass = enumClass;
        this.parameters = parameters;
    }

    /** Read by the enum extension when it constructs the constant. */
    @ApiStatus.Internal
    public Object getParameter(int idx) {
        return parameters.get(idx);
    }

    /** Set by the enum extension with the constant it made from these parameters. */
    @ApiStatus.Internal
    public void setValue(T value) {
        enumValue = value;
    }

    public T getValue() {
        if (enumValue == null) {
            try {
                Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (enumValue == null) throw new IllegalStateException("Enum " + enumClass.getName() + " was not extended with this proxy's entry");
        }
        return enumValue;
    }
}
