package fr.elnonia.game;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.shop.ShopClick;

import unnamed.ave;
import unnamed.bew;
import unnamed.ik;
import unnamed.og;
import unnamed.xi;
import unnamed.xo;
import unnamed.yg;

/** Sends shop clicks straight to the server, without applying the click to
 * the open container first. */
final class NoShopDelay {
    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final RemoteFlags flags;

    NoShopDelay(LookoutConfig config, LobbyReader lobby, RemoteFlags flags) {
        this.config = config;
        this.lobby = lobby;
        this.flags = flags;
    }

    /** Handle one outgoing window click. Returns true if the packet was sent
     * here, false to let the normal path run. */
    boolean windowClick(int windowId, int slotId, int button, int mode) {
        // Both the local setting and the remote flag must allow it.
        if (!config.noShopDelay || !flags.allowed("no_shop_delay")) {
            return false;
        }
        ave mc = ave.A();
        bew player = mc.h;
        if (player == null || mc.u() == null) {
            return false;
        }
        xi container = player.bk;
        // The open container must be the window the click targets; otherwise the normal path
        // handles it.
        if (!(container instanceof xo) || container.d != windowId) {
            return false;
        }
        og chest = ((xo) container).e();
        // A null title is passed on as null to isShop.
        String title = chest.f_() == null ? null : ChatText.strip(chest.f_().c());
        if (!ShopClick.isShop(lobby.inBedwars(), true, title)) {
            return false;
        }
        // Range check before container.a(slotId), so a bad slot falls back to the normal path.
        if (slotId < 0 || slotId >= container.c.size()) {
            return false;
        }
        yg slot = container.a(slotId);
        boolean cursorEmpty = player.bi.p() == null;
        if (!ShopClick.handles(mode, button, slotId, chest.o_(), slot.e(), cursorEmpty)) {
            return false;
        }
        short action = container.a(player.bi);
        mc.u().a(new ik(windowId, slotId, button, mode, slot.d().k(), action));
        // Returning true means the caller's normal path is skipped for this click.
        return true;
    }
}
