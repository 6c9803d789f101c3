package fiskalizacija;

/* Stand-in for the host program's plug-in setup: records each plug-in's name in the host's
   settings, under PLUGINS. */
public class Cfg {
public static void aadToPluginsSetup(String name) {
  String plugins = HrFiskalizator.p.getProperty("PLUGINS", "");
  HrFiskalizator.p.setProperty("PLUGINS", plugins.isEmpty() ? name : plugins + "," + name);
}
}
