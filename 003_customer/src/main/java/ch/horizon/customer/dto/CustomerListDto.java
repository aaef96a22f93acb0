/*
 * Flat customer projection filled by a constructor query, whose label is the customer number.
 */
package ch.horizon.customer.dto;

import ch.horizon.core.data.base.dto.BaseDto;

public record CustomerListDto(Long id, String customerNumber, String firstName, String lastName) implements BaseDto {

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return customerNumber;
    }
}
