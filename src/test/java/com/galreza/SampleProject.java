/*
 * Writes a three-class Java source tree under a given root, and builds the data and index folder
 * paths that repository creation uses for a project name and version. In write, OrderService in
 * com.shop.order calls PriceCalculator, and ZahlungsDienst in com.shop.payment carries German
 * comments, so tests can check stemming by language and ranking by class name, stack trace or
 * comment. dataDir and indexDir only build paths relative to the working directory and create
 * nothing.
 */
package com.galreza;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * A small source tree: two English classes in com.shop.order and a German-commented one in
 * com.shop.payment.
 */
public class SampleProject {

	public static File write(File root) throws IOException {
		FileUtils.writeStringToFile(new File(root, "com/shop/order/OrderService.java"), "package com.shop.order;\n\n"
				+ "/**\n * Places customer orders and computes the order total.\n */\n"
				+ "public class OrderService {\n    private final PriceCalculator priceCalculator = new PriceCalculator();\n\n"
				+ "    // the total includes shipping costs\n"
				+ "    public double computeOrderTotal(int itemCount, double unitPrice) {\n"
				+ "        String label = \"ignored literal\";\n"
				+ "        return priceCalculator.applyDiscount(itemCount * unitPrice);\n    }\n}\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(root, "com/shop/order/PriceCalculator.java"), "package com.shop.order;\n\n"
				+ "/**\n * Applies discounts to prices.\n */\n"
				+ "public class PriceCalculator {\n    public double applyDiscount(double grossPrice) {\n"
				+ "        return grossPrice * 0.9;\n    }\n}\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(root, "com/shop/payment/ZahlungsDienst.java"), "package com.shop.payment;\n\n"
				+ "/**\n * Verarbeitet die Zahlungen der Kunden und prüft die Kreditkarten.\n"
				+ " * Die Zahlung wird abgelehnt, wenn die Karte abgelaufen ist.\n */\n"
				+ "public class ZahlungsDienst {\n    // Zahlungen werden gespeichert\n"
				+ "    public boolean pruefeKreditKarte(String kartenNummer, int ablaufJahr) {\n"
				+ "        return ablaufJahr > 2020;\n    }\n}\n", StandardCharsets.UTF_8);
		// Returns the same root so a caller can create the folder, write the tree and use its path
		// in one expression.
		return root;
	}

	public static File dataDir(String name, String version) {
		// Name and version are joined with no separator, so "indexed" and "1.0" give
		// datadir/indexed1.0.
		return new File("../projects/databases/vsm/datadir/" + name + version);
	}

	public static File indexDir(String name, String version, String kind) {
		return new File("../projects/databases/vsm/indexdir/" + name + version + "/" + kind);
	}
}
