// Stand-in for the Minecraft server's world (see StandInServer): its seed, time, storm, and blocks by
// coordinate with their type and data, and a block's saved state. Nothing is generated: a block never set is AIR.
package standin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class StandInWorld {

	public final World world = StandInServer.proxy(World.class, (proxy, m, a) -> world(m, a));
	private final StandInServer server;
	private final long seed;
	private long time;
	private boolean storm;
	private final Map<String, Material> types = new HashMap<>();
	private final Map<String, Byte> data = new HashMap<>();

	StandInWorld(StandInServer server, long seed) {
		this.server = server;
		this.seed = seed;
	}

	private Object world(Method m, Object[] a) {
		switch (m.getName()) {
		case "getSeed":
			return seed;
		case "getTime":
			return time;
		case "setTime":
			time = (Long) a[0];
			server.log("world time " + time);
			return null;
		case "hasStorm":
			return storm;
		case "setStorm":
			storm = (Boolean) a[0];
			server.log("world storm " + storm);
			return null;
		case "getBlockAt":
			return block((Integer) a[0], (Integer) a[1], (Integer) a[2]);
		default:
			// Any other World method throws here, unlike CraftBukkit's world, which implements
			// them.
			throw new UnsupportedOperationException("stand-in world: " + m);
		}
	}

	private Block block(int x, int y, int z) {
		String at = x + "," + y + "," + z;
		return StandInServer.proxy(Block.class, (proxy, m, a) -> {
			switch (m.getName()) {
			case "getType":
				return types.getOrDefault(at, Material.AIR);
			case "getData":
				return data.getOrDefault(at, (byte) 0);
			case "setType":
				types.put(at, (Material) a[0]);
				break;
			case "setData":
				data.put(at, (Byte) a[0]);
				break;
			case "getState":
				Material type = types.getOrDefault(at, Material.AIR);
				byte raw = data.getOrDefault(at, (byte) 0);
				return StandInServer.proxy(BlockState.class, (state, u, b) -> {
					if (!u.getName().equals("update")) {
						throw new UnsupportedOperationException("stand-in block state: " + u);
					}
					((Block) proxy).setType(type);
					((Block) proxy).setData(raw);
					return true;
				});
			default:
				throw new UnsupportedOperationException("stand-in block: " + m);
			}
			server.log("world block " + at + " " + types.getOrDefault(at, Material.AIR) + ":" + data.getOrDefault(at, (byte) 0));
			return null;
		});
	}
}
