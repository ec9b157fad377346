// Stand-in for FML's IExtensionPoint: the marker of what a mod container can hold as an extension (see README).
package net.neoforged.fml;

public interface IExtensionPoint {
}
