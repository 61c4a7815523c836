/*
 * Plain data holder for ticket or event details, with a getter and setter for each field that read
 * or write it directly. There is no validation, conversion or derived state, so every value comes
 * back exactly as it was set, null included. Most fields are strings, so dates, flags and counts
 * such as close_sales_datetime, valid and max_ticket are kept as text, and any parsing is up to
 * callers. Three id fields are typed Object, and one field holds an array of TicketDataProduct.
 */
package me.torvilix.epos.data;

public class TicketData {

private String featured;
private String description;
private String discount;
private String close_sales_datetime;
private String allowed_website;
private String uuid;
private String ticket_content;
private String valid;
private String archived;
private String datetime;
private String id;
private String close_postage_datetime;
private String max_ticket;
/**
 * The array reference is stored and handed out as is, so changes made to its elements through one
 * holder show up for every other holder of the same array.
 */
private TicketDataProduct[] product;
/**
 * Typed Object rather than String, so callers must check the runtime type before casting;
 * parent_event_id and previous_event_id are the same.
 */
private Object internal_id;
private Object parent_event_id;
private String eticket_content;
private String open_sales_datetime;
private String seating_plan;
private String sales_closed_text;
private String img_path;
private String show_date;
private String name;
private Object previous_event_id;
private String allow_eticket;
private String schedule_id;
public String getFeatured() {
return featured;
}

public void setFeatured(String featured) {
this.featured = featured;
}

public String getDescription() {
return description;
}

public void setDescription(String description) {
this.description = description;
}

public String getDiscount() {
return discount;
}

public void setDiscount(String discount) {
this.discount = discount;
}

public String getClose_sales_datetime() {
return close_sales_datetime;
}

public void setClose_sales_datetime(String close_sales_datetime) {
this.close_sales_datetime = close_sales_datetime;
}

public String getAllowed_website() {
return allowed_website;
}

public void setAllowed_website(String allowed_website) {
this.allowed_website = allowed_website;
}

public String getUuid() {
return uuid;
}

public void setUuid(String uuid) {
this.uuid = uuid;
}

public String getTicket_content() {
return ticket_content;
}

public void setTicket_content(String ticket_content) {
this.ticket_content = ticket_content;
}

public String getValid() {
return valid;
}

public void setValid(String valid) {
this.valid = valid;
}

public String getArchived() {
return archived;
}

public void setArchived(String archived) {
this.archived = archived;
}

public String getDatetime() {
return datetime;
}

public void setDatetime(String datetime) {
this.datetime = datetime;
}

public String getId() {
return id;
}

public void setId(String id) {
this.id = id;
}

public String getClose_postage_datetime() {
return close_postage_datetime;
}

public void setClose_postage_datetime(String close_postage_datetime) {
this.close_postage_datetime = close_postage_datetime;
}

public String getMax_ticket() {
return max_ticket;
}

public void setMax_ticket(String max_ticket) {
this.max_ticket = max_ticket;
}

/**
 * Returns the stored array itself, not a copy, and may return null if setProduct was never called.
 */
public TicketDataProduct[] getProduct() {
return product;
}

/**
 * Stores the caller's array without copying it, so later changes the caller makes to it also
 * change this object.
 */
public void setProduct(TicketDataProduct[] product) {
this.product = product;
}

/**
 * Can hold a value of any type; a cast to a specific type fails at runtime if the stored value has
 * a different type.
 */
public Object getInternal_id() {
return internal_id;
}

public void setInternal_id(Object internal_id) {
this.internal_id = internal_id;
}

public Object getParent_event_id() {
return parent_event_id;
}

public void setParent_event_id(Object parent_event_id) {
this.parent_event_id = parent_event_id;
}

public String getEticket_content() {
return eticket_content;
}

public void setEticket_content(String eticket_content) {
this.eticket_content = eticket_content;
}

public String getOpen_sales_datetime() {
return open_sales_datetime;
}

public void setOpen_sales_datetime(String open_sales_datetime) {
this.open_sales_datetime = open_sales_datetime;
}

public String getSeating_plan() {
return seating_plan;
}

public void setSeating_plan(String seating_plan) {
this.seating_plan = seating_plan;
}

public String getSales_closed_text() {
return sales_closed_text;
}

public void setSales_closed_text(String sales_closed_text) {
this.sales_closed_text = sales_closed_text;
}

public String getImg_path() {
return img_path;
}

public void setImg_path(String img_path) {
this.img_path = img_path;
}

public String getShow_date() {
return show_date;
}

public void setShow_date(String show_date) {
this.show_date = show_date;
}

public String getName() {
return name;
}

public void setName(String name) {
this.name = name;
}

public Object getPrevious_event_id() {
return previous_event_id;
}

public void setPrevious_event_id(Object previous_event_id) {
this.previous_event_id = previous_event_id;
}

public String getAllow_eticket() {
return allow_eticket;
}

public void setAllow_eticket(String allow_eticket) {
this.allow_eticket = allow_eticket;
}

public String getSchedule_id() {
return schedule_id;
}

public void setSchedule_id(String schedule_id) {
this.schedule_id = schedule_id;
}

}
