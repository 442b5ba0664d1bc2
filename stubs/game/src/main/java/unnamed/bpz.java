// Stands in for Minecraft 1.8.9 (SoundHandler) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Plays sounds; here it records their names ("note.pling"). */
public class bpz {

    public final List<String> played = new ArrayList<>();

    public void a(bpj sound) { played.add(sound.a().a()); }
}
