/*
 * Pairs a directory error code with its message through Lombok accessors.
 */
package com.calsator.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LdapErrorDetail {

    private String code;
    private String message;
}
