/*
 * Checks how Names.of assigns a class name, and for the main game class its bytes as well, to one
 * of the three naming schemes. The tick helper writes a minimal class under the named scheme's
 * game class name with one abstract ()V method for each given name, so the test can see which
 * scheme's tick method name decides the match.
 */
package fr.elnonia.agent;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.elnonia.shaded.asm.ClassWriter;
import fr.elnonia.shaded.asm.Opcodes;
import org.junit.jupiter.api.Test;

class NamesTest {

    @Test
    void eachSchemeClaimsItsOwnHookedClasses() {
        for (Names n : new Names[] {Names.NAMED, Names.OFFICIAL, Names.INTERMEDIARY}) {
            for (String c : new String[] {n.chat, n.ingame, n.tab, n.controller, n.playerSp, n.render, n.living, n.entityRenderer()}) {
                // assertSame requires the very scheme object, and the class name serves as the
                // failure message.
                assertSame(n, Names.of(c), c);
            }
        }
        assertSame(Names.OFFICIAL, Names.of(Names.OFFICIAL.minecraft));
        assertNull(Names.of("java/lang/String"));
    }

    @Test
    void theMinecraftClassIsDecidedByItsBytes() {
        String mc = Names.NAMED.minecraft;
        assertSame(Names.NAMED, Names.of(mc));
        assertSame(Names.NAMED, Names.of(mc, tick(Names.NAMED.runTick)));
        assertSame(Names.INTERMEDIARY, Names.of(mc, tick(Names.INTERMEDIARY.runTick)));
        // With both tick names present, the expected answer is the named scheme.
        assertSame(Names.NAMED, Names.of(mc, tick(Names.INTERMEDIARY.runTick, Names.NAMED.runTick)));
    }

    private static byte[] tick(String... methods) {
        ClassWriter w = new ClassWriter(0);
        w.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, Names.NAMED.minecraft, null, "java/lang/Object", null);
        for (String m : methods) w.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, m, "()V", null, null).visitEnd();
        w.visitEnd();
        return w.toByteArray();
    }
}
