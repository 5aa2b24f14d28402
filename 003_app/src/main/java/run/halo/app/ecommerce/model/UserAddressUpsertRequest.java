/*
 * Body for creating or replacing a saved address; guest checkout reuses it for the contact name
 * and phone.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Only firstName, contactPhone and streetAddress must be non-blank. The other fields may be null,
 * since a size limit skips null. The limits are 255 characters for names and regions, 64 for the
 * phone, 1024 for the street and 32 for the postal code. Messages are bundle keys resolved at
 * validation time.
 */
public record UserAddressUpsertRequest(
    @NotBlank(message = "{validation.ecommerce.address.firstName.notBlank}")
    @Size(max = 255, message = "{validation.ecommerce.address.field.size}")
    String firstName,
    @Size(max = 255, message = "{validation.ecommerce.address.field.size}")
    String lastName,
    @NotBlank(message = "{validation.ecommerce.address.contactPhone.notBlank}")
    @Size(max = 64, message = "{validation.ecommerce.address.field.size}")
    String contactPhone,
    @Size(max = 255, message = "{validation.ecommerce.address.field.size}")
    String province,
    @Size(max = 255, message = "{validation.ecommerce.address.field.size}")
    String city,
    @Size(max = 255, message = "{validation.ecommerce.address.field.size}")
    String district,
    @NotBlank(message = "{validation.ecommerce.address.streetAddress.notBlank}")
    @Size(max = 1024, message = "{validation.ecommerce.address.field.size}")
    String streetAddress,
    @Size(max = 32, message = "{validation.ecommerce.address.field.size}")
    String postalCode
) {
}
