/*
 * Plays audio through three fixed pools of 32 players: effects loaded as MIDI by loadTone, music
 * loaded as AMR by loadAmr, and loops loaded as MIDI by loadMidi. Each load registers its player
 * in the first free slot of its pool and returns that index, or -1. The play methods share
 * currentPlayer, which is deallocated when another player takes over, and lastPlayTime, a future
 * time before which playMusic and playSound start nothing. stopAll deallocates every registered
 * player, and disabling sound calls it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    private static boolean enabled = true;
    /**
     * The player most recently started by any play method.
     */
    private static Player currentPlayer;
    private static Player[] effectPlayers = new Player[32];
    private static Player[] musicPlayers = new Player[32];
    private static Player[] loopPlayers = new Player[32];
    /**
     * playSound sets it 1000 ms ahead, playMusic 200 ms ahead, and stopMusic and the playSound
     * interrupt path 100 ms ahead.
     */
    private static long lastPlayTime = 0L;
    /**
     * Effect id asked for while playback was blocked. It is cleared when an effect starts, and
     * while it is set playMusic starts nothing.
     */
    public static int pendingSound = -1;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        if (enable) {
            enabled = true;
        } else {
            enabled = false;
            stopAll();
        }

    }

    public static int loadTone(String path) {
        try {
            // A missing resource or an unsupported type ends in the catch and returns -1;
            // registerEffect also returns -1 when all 32 effect slots are taken.
            return registerEffect(Manager.createPlayer(Midtown.display.getClass().getResourceAsStream(path), "audio/midi"));
        } catch (Exception e) {
            Midtown.log("Sound", new StringBuffer().append("loadTone failed: ").append(e).toString());
            return -1;
        }
    }

    public static int loadAmr(String path) {
        try {
            return registerMusic(Manager.createPlayer(Midtown.display.getClass().getResourceAsStream(path), "audio/amr"));
        } catch (Exception e) {
            return -1;
        }
    }

    public static int loadMidi(String path) {
        try {
            return registerLoop(Manager.createPlayer(Midtown.display.getClass().getResourceAsStream(path), "audio/midi"));
        } catch (Exception e) {
            return -1;
        }
    }

    public static void playMusic(int id, int mode) {
        // Music starts only when sound is enabled, the id is valid, no effect is pending and the
        // block time has passed.
        if (enabled && id != -1 && pendingSound == -1 && System.currentTimeMillis() > lastPlayTime) {
            try {
                Player newPlayer = musicPlayers[id];
                // States above REALIZED are PREFETCHED or STARTED, so the previous player's
                // resources are freed before switching.
                if (currentPlayer != null && currentPlayer != newPlayer && currentPlayer.getState() > Player.REALIZED) {
                    currentPlayer.deallocate();
                }

                currentPlayer = newPlayer;
                newPlayer.deallocate();
                newPlayer.start();
                lastPlayTime = System.currentTimeMillis() + 200L;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void playSound(int id, int mode) {
        if (enabled && id != -1) {
            // A request during the block is queued in pendingSound. Example: an effect starts at 0
            // ms, blocking until 1000 ms; a request at 300 ms finds 700 ms left, more than 100, so
            // all players are stopped, the block ends at 400 ms and the id is queued. A request at
            // 350 ms finds only 50 ms left and just replaces the queued id.
            if (System.currentTimeMillis() > lastPlayTime) {
                try {
                    Player newPlayer = effectPlayers[id];
                    if (currentPlayer != null && currentPlayer != newPlayer && currentPlayer.getState() > Player.REALIZED) {
                        currentPlayer.deallocate();
                    }

                    currentPlayer = newPlayer;
                    newPlayer.start();
                    lastPlayTime = System.currentTimeMillis() + 1000L;
                    pendingSound = -1;
                } catch (Exception e) {
                }
            } else {
                if (lastPlayTime - System.currentTimeMillis() > 100L) {
                    stopAll();
                    lastPlayTime = System.currentTimeMillis() + 100L;
                }

                pendingSound = id;
            }

        }
    }

    public static void loopSound(int id, int loops) {
        if (enabled && id != -1) {
            try {
                Player newPlayer = loopPlayers[id];
                // A loop that is already STARTED is left alone.
                if (newPlayer.getState() == Player.STARTED) {
                    return;
                }

                // Switching to a different loop first stops every registered player.
                if (currentPlayer != newPlayer) {
                    stopAll();
                    if (currentPlayer != null && currentPlayer.getState() > Player.REALIZED) {
                        currentPlayer.deallocate();
                    }

                    currentPlayer = newPlayer;
                }

                // A player below REALIZED must be realized before looping.
                if (currentPlayer.getState() < Player.REALIZED) {
                    currentPlayer.realize();
                }

                // Under MMAPI, a count of -1 loops without end. A count of 0 throws
                // IllegalArgumentException, which the catch below swallows.
                newPlayer.setLoopCount(loops);
                newPlayer.start();
            } catch (Exception e) {
            }

        }
    }

    public static void stopMusic(int id) {
        if (id != -1) {
            try {
                Player player = musicPlayers[id];
                // Stopping music that is playing blocks new playback for 100 ms.
                if (player.getState() == Player.STARTED) {
                    lastPlayTime = System.currentTimeMillis() + 100L;
                }

                if (player.getState() > Player.REALIZED) {
                    player.deallocate();
                }
            } catch (Exception e) {
                // Unlike the play methods, the stop methods rethrow failures, including an id
                // whose slot is empty.
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    public static void stopSound(int id) {
        if (id != -1) {
            try {
                Player player = effectPlayers[id];
                if (player.getState() > Player.REALIZED) {
                    player.deallocate();
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    public static void stopLoop(int id) {
        if (id != -1) {
            try {
                Player player = loopPlayers[id];
                if (player.getState() > Player.REALIZED) {
                    player.deallocate();
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    public static void stopAll() {
        int i;
        // Empty slots are skipped, so only registered players are touched: loops first, then
        // music, then effects.
        for (i = 0; i < loopPlayers.length; ++i) {
            if (loopPlayers[i] != null) {
                stopLoop(i);
            }
        }

        for (i = 0; i < musicPlayers.length; ++i) {
            if (musicPlayers[i] != null) {
                stopMusic(i);
            }
        }

        for (i = 0; i < effectPlayers.length; ++i) {
            if (effectPlayers[i] != null) {
                stopSound(i);
            }
        }

    }

    private static int registerEffect(Player player) {
        // Returns the first empty slot, or -1 when all 32 slots are in use.
        for (int i = 0; i < effectPlayers.length; ++i) {
            if (effectPlayers[i] == null) {
                effectPlayers[i] = player;
                return i;
            }
        }
        return -1;
    }

    private static int registerMusic(Player player) {
        for (int i = 0; i < musicPlayers.length; ++i) {
            if (musicPlayers[i] == null) {
                musicPlayers[i] = player;
                return i;
            }
        }

        return -1;
    }

    private static int registerLoop(Player player) {
        for (int i = 0; i < loopPlayers.length; ++i) {
            if (loopPlayers[i] == null) {
                loopPlayers[i] = player;
                return i;
            }
        }
        return -1;
    }
}
