package model;

// One of the four brands: its icons, its title and the name in its site's host.
public class BrandItem {
	public int noBorderIconId;
	public int titleId;
	public int borderIconId;
	public String brandName;

	public BrandItem(int noBorderIconId, int titleId, int borderIconId, String brandName) {
		this.noBorderIconId = noBorderIconId;
		this.titleId = titleId;
		this.borderIconId = borderIconId;
		this.brandName = brandName;
	}
}
