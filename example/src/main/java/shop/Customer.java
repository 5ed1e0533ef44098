/*
 * Keeps a customer's ordered items in a list, rejecting null or empty names and holding at most
 * ten distinct entries.
 */
package shop;

import java.util.ArrayList;
import java.util.List;

public class Customer {

    private final List<String> orders = new ArrayList<>();

    // @extract order
    public void order(String item) {
        // @skip
        if (item == null || item.isEmpty()) {
            throw new IllegalArgumentException("no item");
        }
        // @skip-end
        // @ignore
        System.out.println("debug: " + item);
        // @ignore-end
        if (orders.size() < 10 && !orders.contains(item)) {
            orders.add(item);
        }
    }
    // @extract-end
}
