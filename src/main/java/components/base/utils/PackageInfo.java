package components.base.utils;

/** Version and build of a package, from the jar manifest. */
public class PackageInfo {
	public String implementationVersion;
	public String specificationVendor;

	public PackageInfo(String implementationVersion, String specificationVendor) {
		this.implementationVersion = implementationVersion;
		this.specificationVendor = specificationVendor;
	}
}
