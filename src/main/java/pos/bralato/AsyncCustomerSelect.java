/*
 * Callback interface with two hooks, each receiving a Customer: one on selection, one on edit.
 */
package pos.bralato;

import Pridario.Customer;

public interface AsyncCustomerSelect {
    void customerSelected(Customer customer);
    void customerEdit(Customer customer);
}
