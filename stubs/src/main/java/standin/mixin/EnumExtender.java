// The stand-in loader's enum extender: adds the entries of the mods' enumextensions.json files to their
// enums when the enum class loads, as NeoForge's runtime enum extender does.
package standin.mixin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public final class EnumExtender {
    /** One entry of an enumextensions.json file: the proxy is the EnumProxy field holding the arguments. */
    record Entry(String enumClass, String name, String constructor, String proxyOwner, String proxyField) {}

    private static final Map<String, List<Entry>> ENTRIES = new HashMap<>();

    private EnumExtender() {}

    static void load(List<String> files) throws Exception {
        for (String file : files) {
            try (InputStream in = ClassLoader.getSystemResourceAsStream(file)) {
                if (in == null) throw new IllegalStateException("missing enum extension file " + file);
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement element : root.getAsJsonArray("entries")) {
                    JsonObject entry = element.getAsJsonObject();
                    // Only the EnumProxy form of parameters is read here, an object naming a class
                    // and a field; NeoForge's extender also accepts a list of constant values or a
                    // method reference, which this stub does not read.
                    JsonObject parameters = entry.getAsJsonObject("parameters");
                    Entry e = new Entry(entry.get("enum").getAsString(), entry.get("name").getAsString(),
                            entry.get("constructor").getAsString(),
                            parameters.get("class").getAsString(), parameters.get("field").getAsString());
                    ENTRIES.computeIfAbsent(e.enumClass(), k -> new ArrayList<>()).add(e);
                }
            }
        }
    }

    static byte[] transform(String className, byte[] bytes) {
        List<Entry> entries = ENTRIES.get(className);
        // Any enum named in a file is extended here, with no check of what it implements;
        // NeoForge's extender only extends enums that implement IExtensibleEnum and rejects the
        // others.
        if (entries == null) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        String self = "L" + className + ";";
        String valuesField = node.fields.stream().filter(f -> (f.access & Opcodes.ACC_SYNTHETIC) != 0
                && f.desc.equals("[" + self)).findFirst().orElseThrow().name;
        MethodNode clinit = node.methods.stream().filter(m -> m.name.equals("<clinit>")).findFirst().orElseThrow();
        for (Entry e : entries) {
            node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_ENUM,
                    e.name(), self, null, null));
            InsnList add = new InsnList();
            add.add(new TypeInsnNode(Opcodes.NEW, className));
            add.add(new InsnNode(Opcodes.DUP));
            add.add(new LdcInsnNode(e.name()));
            add.add(new FieldInsnNode(Opcodes.GETSTATIC, className, valuesField, "[" + self));
            add.add(new InsnNode(Opcodes.ARRAYLENGTH));
            Type[] args = Type.getArgumentTypes(e.constructor());
            for (int i = 0; i < args.length; i++) {
                add.add(new FieldInsnNode(Opcodes.GETSTATIC, e.proxyOwner(), e.proxyField(),
                        "Lnet/neoforged/fml/common/asm/enumextension/EnumProxy;"));
                add.add(new LdcInsnNode(i));
                add.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "net/neoforged/fml/common/asm/enumextension/EnumProxy",
                        "getParameter", "(I)Ljava/lang/Object;", false));
                unbox(add, args[i]);
            }
            String ctor = "(Ljava/lang/String;I" + e.constructor().substring(1);
            add.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, className, "<init>", ctor, false));
            add.add(new FieldInsnNode(Opcodes.PUTSTATIC, className, e.name(), self));
            add.add(new FieldInsnNode(Opcodes.GETSTATIC, e.proxyOwner(), e.proxyField(),
                    "Lnet/neoforged/fml/common/asm/enumextension/EnumProxy;"));
            add.add(new FieldInsnNode(Opcodes.GETSTATIC, className, e.name(), self));
            add.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "net/neoforged/fml/common/asm/enumextension/EnumProxy",
                    "setValue", "(Ljava/lang/Enum;)V", false));
            // $VALUES = Arrays.copyOf($VALUES, n + 1); $VALUES[n] = NAME
            add.add(new FieldInsnNode(Opcodes.GETSTATIC, className, valuesField, "[" + self));
            add.add(new FieldInsnNode(Opcodes.GETSTATIC, className, valuesField, "[" + self));
            add.add(new InsnNode(Opcodes.ARRAYLENGTH));
            add.add(new InsnNode(Opcodes.ICONST_1));
            add.add(new InsnNode(Opcodes.IADD));
            add.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/util/Arrays", "copyOf",
                    "([Ljava/lang/Object;I)[Ljava/lang/Object;", false));
            add.add(new TypeInsnNode(Opcodes.CHECKCAST, "[" + self));
            add.add(new InsnNode(Opcodes.DUP));
            add.add(new FieldInsnNode(Opcodes.PUTSTATIC, className, valuesField, "[" + self));
            add.add(new InsnNode(Opcodes.DUP));
            add.add(new InsnNode(Opcodes.ARRAYLENGTH));
            add.add(new InsnNode(Opcodes.ICONST_1));
            add.add(new InsnNode(Opcodes.ISUB));
            add.add(new FieldInsnNode(Opcodes.GETSTATIC, className, e.name(), self));
            add.add(new InsnNode(Opcodes.AASTORE));
            for (AbstractInsnNode insn : clinit.instructions.toArray()) {
                if (insn.getOpcode() == Opcodes.RETURN) clinit.instructions.insertBefore(insn, copy(add));
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String a, String b) {
                return "java/lang/Object";
            }
        };
        node.accept(writer);
        return writer.toByteArray();
    }

    private static InsnList copy(InsnList list) {
        InsnList out = new InsnList();
        Map<org.objectweb.asm.tree.LabelNode, org.objectweb.asm.tree.LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode insn : list.toArray()) out.add(insn.clone(labels));
        return out;
    }

    private static void unbox(InsnList list, Type type) {
        String box = switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.DOUBLE -> "java/lang/Double";
            case Type.LONG -> "java/lang/Long";
            default -> null;
        };
        if (box == null) {
            list.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName()));
            return;
        }
        list.add(new TypeInsnNode(Opcodes.CHECKCAST, box));
        list.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, box, type.getClassName() + "Value", "()" + type.getDescriptor(), false));
    }
}
