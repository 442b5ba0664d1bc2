package fr.elnonia.agent;

import java.nio.charset.StandardCharsets;

/**
 * The Minecraft client internal names this agent hooks, one set per naming scheme.
 */
final class Names {

    /**
     * Picks the entity renderer name in entityRenderer(); any id other than "named" or "official"
     * gets the intermediary name.
     */
    final String id;

    /** Minecraft client class and its tick method. */
    final String minecraft;
    /** {@code Minecraft}'s tick method. */
    final String runTick;
    /** {@code Minecraft}'s world-loading method, its signature given by {@link #loadWorldDesc}. */
    final String loadWorld;
    final String loadWorldDesc;

    /** Chat GUI class and its print method. */
    final String chat;
    final String printChat;
    final String printChatDesc;

    /** In-game overlay class and the method drawing it. */
    final String ingame;
    final String renderHud;

    /** Player-list overlay class and its tab-list renderer, signature given by {@link #renderTabDesc}. */
    final String tab;
    final String renderTab;
    final String renderTabDesc;

    /** Client-side controller sending an inventory click. */
    final String controller;
    final String windowClick;
    final String windowClickDesc;

    /** The local player's entity class and its chat-send method. */
    final String playerSp;
    final String sendChat;

    /** Entity renderer's label-render method, signature given by {@link #labelDesc}. */
    final String render;
    final String label;
    final String labelDesc;

    /** Living-entity renderer and its name-render method, signature given by {@link #nameDesc}. */
    final String living;
    final String name;
    final String nameDesc;

    /**
     * Arguments are positional and all Strings, so swapping two still compiles; each table below
     * must follow this exact order.
     */
    private Names(String id, String minecraft, String runTick, String loadWorld, String loadWorldDesc,
                  String chat, String printChat, String printChatDesc, String ingame, String renderHud,
                  String tab, String renderTab, String renderTabDesc, String controller, String windowClick,
                  String windowClickDesc, String playerSp, String sendChat, String render, String label,
                  String labelDesc, String living, String name, String nameDesc) {
        this.id = id;
        this.minecraft = minecraft;
        this.runTick = runTick;
        this.loadWorld = loadWorld;
        this.loadWorldDesc = loadWorldDesc;
        this.chat = chat;
        this.printChat = printChat;
        this.printChatDesc = printChatDesc;
        this.ingame = ingame;
        this.renderHud = renderHud;
        this.tab = tab;
        this.renderTab = renderTab;
        this.renderTabDesc = renderTabDesc;
        this.controller = controller;
        this.windowClick = windowClick;
        this.windowClickDesc = windowClickDesc;
        this.playerSp = playerSp;
        this.sendChat = sendChat;
        this.render = render;
        this.label = label;
        this.labelDesc = labelDesc;
        this.living = living;
        this.name = name;
        this.nameDesc = nameDesc;
    }

    /** The named (deobfuscated) scheme. */
    static final Names NAMED = new Names("named",
            "net/minecraft/client/Minecraft", "runTick",
            "loadWorld", "(Lnet/minecraft/client/multiplayer/WorldClient;Ljava/lang/String;)V",
            "net/minecraft/client/gui/GuiNewChat", "printChatMessage", "(Lnet/minecraft/util/IChatComponent;)V",
            "net/minecraft/client/gui/GuiIngame", "renderGameOverlay",
            "net/minecraft/client/gui/GuiPlayerTabOverlay", "renderPlayerlist",
            "(ILnet/minecraft/scoreboard/Scoreboard;Lnet/minecraft/scoreboard/ScoreObjective;)V",
            "net/minecraft/client/multiplayer/PlayerControllerMP", "windowClick",
            "(IIIILnet/minecraft/entity/player/EntityPlayer;)Lnet/minecraft/item/ItemStack;",
            "net/minecraft/client/entity/EntityPlayerSP", "sendChatMessage",
            "net/minecraft/client/renderer/entity/Render", "renderLivingLabel",
            "(Lnet/minecraft/entity/Entity;Ljava/lang/String;DDDI)V",
            "net/minecraft/client/renderer/entity/RendererLivingEntity", "renderName",
            "(Lnet/minecraft/entity/EntityLivingBase;DDD)V");

    /** The official (obfuscated) scheme. */
    static final Names OFFICIAL = new Names("official",
            "ave", "s",
            "a", "(Lbdb;Ljava/lang/String;)V",
            "avt", "a", "(Leu;)V",
            "avo", "a",
            "awh", "a", "(ILauo;Lauk;)V",
            "bda", "a", "(IIIILwn;)Lzx;",
            "bew", "e",
            "biv", "a", "(Lpk;Ljava/lang/String;DDDI)V",
            "bjl", "b", "(Lpr;DDD)V");

    /**
     * The intermediary scheme. Its {@code Minecraft} class keeps the named class name, other classes sit under
     * {@code net/minecraft/unmapped}.
     */
    static final Names INTERMEDIARY = new Names("intermediary",
            "net/minecraft/client/Minecraft", "m_67975642",
            "m_49232044", "(Lnet/minecraft/unmapped/C_34399650;Ljava/lang/String;)V",
            "net/minecraft/unmapped/C_51094326", "m_01836522", "(Lnet/minecraft/unmapped/C_95231345;)V",
            "net/minecraft/unmapped/C_97866173", "m_94668477",
            "net/minecraft/unmapped/C_16311865", "m_35336664", "(ILnet/minecraft/unmapped/C_73166169;Lnet/minecraft/unmapped/C_30593188;)V",
            "net/minecraft/unmapped/C_34267874", "m_01117962", "(IIIILnet/minecraft/unmapped/C_40996800;)Lnet/minecraft/unmapped/C_88708284;",
            "net/minecraft/unmapped/C_57778754", "m_83442988",
            "net/minecraft/unmapped/C_53593123", "m_28017159", "(Lnet/minecraft/unmapped/C_42232651;Ljava/lang/String;DDDI)V",
            "net/minecraft/unmapped/C_71252617", "m_57999929", "(Lnet/minecraft/unmapped/C_74425583;DDD)V");

    /** The entity renderer class name in this scheme. */
    String entityRenderer() {
        // Any id other than the two listed falls through to the intermediary name.
        switch (id) {
            case "named": return "net/minecraft/client/renderer/EntityRenderer";
            case "official": return "bfk";
            default: return "net/minecraft/unmapped/C_03140863";
        }
    }

    /** The naming scheme for a class, or {@code null} if the class is none of them. */
    static Names of(String internalName) {
        return of(internalName, null);
    }

    /**
     * The naming scheme for a class, or {@code null} if the class is none of them.
     *
     * Named and intermediary share the {@code Minecraft} class name, so for that class its bytes decide.
     */
    static Names of(String internalName, byte[] classBytes) {
        // The Minecraft class is checked first because NAMED.hooks would match it for intermediary
        // classes too.
        if (internalName.equals(NAMED.minecraft)) {
            // Intermediary only if the bytes hold its tick method name and not the named one.
            if (classBytes != null && contains(classBytes, INTERMEDIARY.runTick) && !contains(classBytes, NAMED.runTick)) return Names.INTERMEDIARY;
            return Names.NAMED;
        }
        // Schemes are tried in this order, so a name claimed by more than one resolves to the
        // first.
        if (NAMED.hooks(internalName)) return Names.NAMED;
        if (OFFICIAL.hooks(internalName)) return Names.OFFICIAL;
        if (INTERMEDIARY.hooks(internalName)) return Names.INTERMEDIARY;
        return null;
    }

    /**
     * Plain byte scan: the needle may match anywhere, including inside a longer constant, and an
     * empty needle always matches, even in an empty array. Characters are encoded as US-ASCII, so
     * only ASCII names match exactly. Costs up to haystack times needle length comparisons.
     */
    static boolean contains(byte[] haystack, String text) {
        byte[] needle = text.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /**
     * Also matches the entity renderer, which has no field of its own and is recomputed on every
     * call.
     */
    boolean hooks(String internalName) {
        return internalName.equals(minecraft)
                || internalName.equals(chat)
                || internalName.equals(ingame)
                || internalName.equals(tab)
                || internalName.equals(controller)
                || internalName.equals(playerSp)
                || internalName.equals(render)
                || internalName.equals(living)
                || internalName.equals(entityRenderer());
    }
}
