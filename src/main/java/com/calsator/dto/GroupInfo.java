/*
 * Lombok-generated data holder pairing a samAccName with a customGrpName.
 */
package com.calsator.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class GroupInfo {

    private String samAccName;
    private String customGrpName;
}
