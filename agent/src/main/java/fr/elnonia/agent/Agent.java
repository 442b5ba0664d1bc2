/*
 * Registers a class-file transformer at JVM start and rewrites the bytecode of the game classes
 * that a naming scheme picks out, so that chosen methods call the static dispatchers in Hooks.
 * transform first notes which launcher packages have gone by, then asks Names.of whether the class
 * belongs to a scheme; if it does, a ClassReader feeds the Hooker visitor, which matches each
 * method by owner, name and descriptor and either wraps it with inject or rewrites it in place.
 * The launcher flags are instance state that platform reads later, so its answer depends on which
 * classes loaded before the tick method's class. Any runtime failure returns null, and the class
 * is then loaded unchanged.
 */
package fr.elnonia.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import fr.elnonia.shaded.asm.ClassReader;
import fr.elnonia.shaded.asm.ClassVisitor;
import fr.elnonia.shaded.asm.ClassWriter;
import fr.elnonia.shaded.asm.Label;
import fr.elnonia.shaded.asm.MethodVisitor;
import fr.elnonia.shaded.asm.Opcodes;
import fr.elnonia.shaded.asm.Type;

/**
 * The agent's start ({@code Premain-Class}) and its class transformer: in each class of a naming
 * scheme ({@link Names}) it puts a call to {@link Hooks} into every hooked method.
 */
public final class Agent implements ClassFileTransformer {

    /**
     * Internal name of the dispatcher class that every inserted INVOKESTATIC targets, so it must
     * stay in step with Hooks' package and class name.
     */
    private static final String HOOKS = "fr/elnonia/agent/Hooks";

    /** The launchers whose classes went by; they load before the game, so they tell the client. */
    private boolean lunar, forge, fabric;

    public static void premain(String args, Instrumentation instrumentation) {
        // The transformer sees every class defined after this call, the launcher's own classes
        // included, and that is what lets the launcher flags be set before the game's classes
        // arrive.
        instrumentation.addTransformer(new Agent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                            byte[] bytes) {
        // Hidden classes (lambdas) come without a name.
        if (className == null) return null;
        // The flags only ever turn on: once any class of a package has passed, the |= keeps that
        // flag true whatever class comes next.
        lunar |= className.startsWith("com/moonsworth/lunar/");
        forge |= className.startsWith("net/minecraftforge/");
        fabric |= className.startsWith("net/fabricmc/");
        // Names.of also gets the bytes, which it can use to tell schemes apart when the class name
        // alone does not decide; null means the class is in no scheme and is returned untouched.
        Names names = Names.of(className, bytes);
        if (names == null) return null;
        try {
            ClassReader reader = new ClassReader(bytes);
            // Given the reader, the writer copies the methods left alone as they are, so only the
            // hooked ones get their frames computed.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
                @Override
                protected String getCommonSuperClass(String a, String b) {
                    // Read from the class files, not loaded: loading a game class from inside its
                    // own transformation would fail or load it untransformed.
                    List<String> up = new ArrayList<>();
                    // Collects a's whole superclass chain, a itself first, then walks b's chain
                    // and returns the first type found in it; for example, if a extends X extends
                    // Object and b extends Y extends X, the walk from b meets X first. A chain
                    // that stops at a class file that cannot be read ends early, and the fallback
                    // below is then used.
                    for (String t = a; t != null; t = superName(loader, t)) up.add(t);
                    for (String t = b; t != null; t = superName(loader, t)) {
                        if (up.contains(t)) return t;
                    }
                    return "java/lang/Object";
                }
            };
            reader.accept(new Hooker(writer, names, className), 0);
            // Frames for the changed methods are computed here, so a failure in
            // getCommonSuperClass surfaces from this call and lands in the catch below.
            return writer.toByteArray();
        } catch (RuntimeException e) {
            // The class is then loaded as it was and the game starts without this class's hooks.
            System.err.println("[Lookout] could not hook " + className + ": " + e);
            return null;
        }
    }

    /** The superclass named in a class file, or null for Object and for a class not found. */
    private static String superName(ClassLoader loader, String type) {
        // The lookup goes through the loader that is defining the class, so superclasses are found
        // where that loader finds the game's classes.
        try (InputStream in = loader.getResourceAsStream(type + ".class")) {
            return new ClassReader(in).getSuperName();
        } catch (IOException e) {
            return null;
        }
    }

    /** Which scheme and client the agent found, as {@code AgentEntry.start} gets it: "official/vanilla". */
    private String platform(Names names) {
        // The first flag in lunar, forge, fabric order that is set wins, and forge is added only
        // after lunar: lunar with forge gives "lunar-forge", fabric alone gives "fabric", and no
        // flag gives "vanilla".
        String client = lunar ? (forge ? "lunar-forge" : "lunar") : forge ? "forge" : fabric ? "fabric" : "vanilla";
        return names.id + "/" + client;
    }

    /** Puts the dispatcher calls into the hooked methods of one class. */
    private final class Hooker extends ClassVisitor {

        private final Names n;
        /**
         * Internal name of the class being visited; every method key is built from it and compared
         * with keys built from n.
         */
        private final String owner;

        Hooker(ClassVisitor next, Names n, String owner) {
            super(Opcodes.ASM9, next);
            this.n = n;
            this.owner = owner;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // A key is owner, dot, name and descriptor, as in "X.m(I)V", so one string compare
            // checks all three at once.
            String m = owner + '.' + name + desc;
            if (m.equals(n.tab + '.' + n.renderTab + n.renderTabDesc)) {
                // The vanilla tab list moves to name$lookout, where TabCapture finds it; under
                // the old name it is drawn only when hook 2 does not draw in its place.
                MethodVisitor w = super.visitMethod(access, name, desc, signature, exceptions);
                // The original name gets a new body written directly here: the hook is asked
                // first, and on true the method returns at once.
                w.visitCode();
                w.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "tab", "()Z", false);
                returnIfTrue(w, desc);
                w.visitVarInsn(Opcodes.ALOAD, 0);
                // Forwards this and the first three arguments, so the matched tab method needs at
                // least three parameters for args to index.
                args(w, desc, 3);
                w.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name + "$lookout", desc, false);
                // The body ends with a plain RETURN, so it assumes the matched method returns
                // void.
                w.visitInsn(Opcodes.RETURN);
                // Zero maxs are placeholders: COMPUTE_FRAMES implies computed maxs, so the writer
                // fills them in.
                w.visitMaxs(0, 0);
                w.visitEnd();
                // The original instructions are then visited into a new method, name$lookout, with
                // the same access and descriptor, so the vanilla body stays intact and callable.
                return super.visitMethod(access, name + "$lookout", desc, signature, exceptions);
            }
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // Where Names has no descriptor, or no name (the entity renderer's world pass), the
            // game's descriptor picks the method; it is the same in every scheme.
            if (m.equals(n.minecraft + '.' + n.runTick + "()V")) {
                // Computed when this method is visited, that is when its class is transformed, so
                // only launcher classes seen before that moment count.
                String platform = platform(n);
                // Injected at the method's start, so slot 0 runs before the game's own work, and
                // the first call starts the game side.
                return inject(mv, false, v -> {
                    v.visitVarInsn(Opcodes.ALOAD, 0);
                    v.visitLdcInsn(platform);
                    call(v, "tick", "(Ljava/lang/Object;Ljava/lang/String;)V");
                });
            }
            // Slot 4 runs before each plain return of the world-load method.
            if (m.equals(n.minecraft + '.' + n.loadWorld + n.loadWorldDesc)) return inject(mv, true, v -> run(v, 4));
            // Slot 1 sees the chat method's first argument on entry and can skip the whole method.
            if (m.equals(n.chat + '.' + n.printChat + n.printChatDesc)) return inject(mv, false, v -> test(v, 1, desc));
            if (m.equals(n.ingame + '.' + n.renderHud + "(F)V")) return inject(mv, true, v -> run(v, 3));
            if (m.equals(n.controller + '.' + n.windowClick + n.windowClickDesc)) {
                return inject(mv, false, v -> {
                    args(v, desc, 4);
                    // The first four parameters are loaded with their own opcodes, so they must be
                    // ints or narrower to match click's (IIII)Z; on true the method returns early.
                    call(v, "click", "(IIII)Z");
                    returnIfTrue(v, desc);
                });
            }
            if (m.equals(n.playerSp + '.' + n.sendChat + "(Ljava/lang/String;)V")) return inject(mv, false, v -> test(v, 6, desc));
            // Two methods, the renderer's label and the living entity's name, feed the same hook,
            // so one entity can report twice, as the test expects.
            if (m.equals(n.render + '.' + n.label + n.labelDesc) || m.equals(n.living + '.' + n.name + n.nameDesc)) {
                return inject(mv, true, v -> {
                    args(v, desc, 1);
                    call(v, "label", "(Ljava/lang/Object;)V");
                });
            }
            // Matched by owner and descriptor alone, so every (IFJ)V method of the entity renderer
            // gets slot 8.
            if (owner.equals(n.entityRenderer()) && desc.equals("(IFJ)V")) return inject(mv, true, v -> run(v, 8));
            return mv;
        }
    }

    /** Puts code at a method's start, or before each of its returns. */
    private static MethodVisitor inject(MethodVisitor mv, boolean atEnd, Consumer<MethodVisitor> code) {
        // The inserted code is written straight into mv, the next visitor, so this wrapper's own
        // visitInsn never sees it and cannot hook it again.
        return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitCode() {
                super.visitCode();
                if (!atEnd) code.accept(mv);
            }

            @Override
            public void visitInsn(int opcode) {
                // Only RETURN, the void return, is matched, so value returns and exits by throw
                // get no end hook; each RETURN gets its own copy, so a method with three returns
                // runs the hook on each path.
                if (atEnd && opcode == Opcodes.RETURN) code.accept(mv);
                super.visitInsn(opcode);
            }
        };
    }

    private static void call(MethodVisitor v, String method, String desc) {
        v.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, method, desc, false);
    }

    private static void run(MethodVisitor v, int slot) {
        // BIPUSH holds -128 to 127, far more than the nine slots in use.
        v.visitIntInsn(Opcodes.BIPUSH, slot);
        call(v, "run", "(I)V");
    }

    /** Hands the first argument to a predicate slot and returns when it answers true. */
    private static void test(MethodVisitor v, int slot, String desc) {
        // The slot and the first argument are pushed in the order of test's
        // (ILjava/lang/Object;)Z, so that argument has to be an object.
        v.visitIntInsn(Opcodes.BIPUSH, slot);
        args(v, desc, 1);
        call(v, "test", "(ILjava/lang/Object;)Z");
        returnIfTrue(v, desc);
    }

    /** Loads the first {@code count} arguments of an instance method. */
    private static void args(MethodVisitor v, String desc, int count) {
        int local = 1;
        Type[] types = Type.getArgumentTypes(desc);
        for (int i = 0; i < count; i++) {
            // getOpcode turns ILOAD into the load that fits the type: ILOAD for int-like types,
            // otherwise LLOAD, FLOAD, DLOAD or ALOAD.
            v.visitVarInsn(types[i].getOpcode(Opcodes.ILOAD), local);
            local += types[i].getSize();
        }
    }

    /** Returns from the hooked method, with null where it returns an object, when the int on the stack is not 0. */
    private static void returnIfTrue(MethodVisitor v, String desc) {
        Label go = new Label();
        // IFEQ pops the int and jumps past the return when it is 0, so the stack is left as it was
        // before the hook on both paths.
        v.visitJumpInsn(Opcodes.IFEQ, go);
        Type result = Type.getReturnType(desc);
        if (result.getSort() != Type.VOID) v.visitInsn(Opcodes.ACONST_NULL);
        // For void, getOpcode gives RETURN; for an object type it gives ARETURN, which returns the
        // null pushed above.
        v.visitInsn(result.getOpcode(Opcodes.IRETURN));
        v.visitLabel(go);
    }
}
