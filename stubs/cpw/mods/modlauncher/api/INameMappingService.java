// Stand-in for Forge 1.20.1's (ModLauncher) cpw.mods.modlauncher.api.INameMappingService (plain host stand-in, not the real class).
package cpw.mods.modlauncher.api;

public interface INameMappingService {
    enum Domain { CLASS, METHOD, FIELD }
}
